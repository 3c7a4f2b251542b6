/*
 * Enrolls with a profile server that cannot be reached. The flow ends at the gateway lookup and
 * the app shuts down. The enrollment check stays required, so a later retry runs it again.
 */
package com.samsung.android.knox.wkes.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.samsung.android.knox.wkes.core.Core;

import app.enrollment.EnrollmentUtils;
import host.AppHost;
import standin.StandInServer;

/** The profile server cannot be reached (-1001): retry work, shutdown, check still required (one flow a class: the app's process state lasts until it exits). */
@RunWith(RobolectricTestRunner.class)
public class ConnectionFailureFlowTest {
    @Test
    public void flow() throws Exception {
        StandInServer server = AppHost.enroll("src/test/resources/enroll/unreachable", "src/test/resources/enroll/common");
        // The lookup is the last recorded request; the unreachable profile server never logs one.
        assertEquals("POST /KnoxGSLB/v2/lookup/segd-api", server.requests.get(server.requests.size() - 1));
        assertTrue(EnrollmentUtils.isCheckRequired(AppHost.app()));
        assertNull(Core.getInstance());
    }
}
