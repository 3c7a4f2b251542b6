/*
 * Runs the check service with the leafcertfails data over common. It expects the leaf certificate
 * query to be the only request, and the check to stay required with Core still set.
 */
package com.samsung.android.knox.wkes.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import com.samsung.android.knox.wkes.core.Core;

import app.enrollment.EnrollmentUtils;
import host.AppHost;
import standin.StandInServer;

/** A pinning query that fails stops the start: nothing else is asked (one flow a class: the app's process state lasts until it exits). */
@RunWith(RobolectricTestRunner.class)
public class PinningQueryFailsFlowTest {
    @Test
    public void flow() throws Exception {
        StandInServer server = AppHost.enroll("src/test/resources/enroll/leafcertfails", "src/test/resources/enroll/common");
        // The whole list is compared, so any request after the leaf certificate query fails the
        // test.
        assertEquals(Arrays.asList("GET /service/umc/leafcert"), server.requests);
        assertTrue(EnrollmentUtils.isCheckRequired(AppHost.app()));
        // A non-null Core means AppHost.run ended on quiet time or timeout, not on shutdown.
        assertNotNull(Core.getInstance());
    }
}
