/*
 * Drives the check service against the profiles503 data over common. It expects the profiles query
 * to be the last request, and Core to be gone while the check-required flag survives.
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

/** Profile lookup answered 503: retry work, shutdown, check still required (one flow a class: the app's process state lasts until it exits). */
@RunWith(RobolectricTestRunner.class)
public class ProfileUnavailableFlowTest {
    @Test
    public void flow() throws Exception {
        StandInServer server = AppHost.enroll("src/test/resources/enroll/profiles503", "src/test/resources/enroll/common");
        assertEquals("GET /v2/profiles", server.requests.get(server.requests.size() - 1));
        // Unlike the 404 flow, the flag stays true even though the shutdown below shows the run
        // ended with the app.
        assertTrue(EnrollmentUtils.isCheckRequired(AppHost.app()));
        assertNull(Core.getInstance());
    }
}
