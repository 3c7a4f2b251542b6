/*
 * Runs the check service with the unpinned data over common. The leaf certificate query is the
 * only request, the check stays required and Core is null, so the app shut down instead of going
 * on to the profiles query.
 */
package com.samsung.android.knox.wkes.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import com.samsung.android.knox.wkes.core.Core;

import app.enrollment.EnrollmentUtils;
import host.AppHost;
import standin.StandInServer;

/** A server whose certificate is not pinned fails with 8801: retry work, shutdown (one flow a class: the app's process state lasts until it exits). */
@RunWith(RobolectricTestRunner.class)
public class UnpinnedServerFlowTest {
    @Test
    public void flow() throws Exception {
        StandInServer server = AppHost.enroll("src/test/resources/enroll/unpinned", "src/test/resources/enroll/common");
        // Exactly one request is expected, so nothing may reach the profiles endpoint after the
        // pinning failure.
        assertEquals(Arrays.asList("GET /service/umc/leafcert"), server.requests);
        assertTrue(EnrollmentUtils.isCheckRequired(AppHost.app()));
        assertNull(Core.getInstance());
    }
}
