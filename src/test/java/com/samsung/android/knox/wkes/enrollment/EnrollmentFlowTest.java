/*
 * Runs the whole bulk enrollment, from the check service to device registration, for a BYOD
 * profile. It checks the request order, that the gateway lookup body is signed, and that the
 * looked-up endpoint is stored with its port and API version. It also checks that the registration
 * body carries one of the expected identifiers.
 */
package com.samsung.android.knox.wkes.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import com.samsung.android.knox.wkes.core.Core;
import com.samsung.android.knox.wkes.utilities.GuardService;

import app.transfer.GslbManager;
import host.AppHost;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentFlowTest {
    @Test
    public void bulkEnrollmentFromCheckServiceToEnrolledByodDevice() throws Exception {
        StandInServer server = AppHost.enroll("src/test/resources/enroll/byod", "src/test/resources/enroll/common");
        assertEquals(Arrays.asList("GET /service/umc/leafcert", "GET /bulkbucket/bulkenroll-filters-v2",
                "POST /KnoxGSLB/v2/lookup/segd-api", "GET /v2/profiles", "POST /mdm/devices"), server.requests);
        // Body 2 belongs to the segd-api lookup POST.
        assertTrue(server.bodies.get(2).contains("\"signature\""));
        assertEquals("https://seg.example:443/v2", GslbManager.getStoredUrl(AppHost.app(), "segd-api"));
        // Either identifier is accepted, so the check holds whichever one the registration body
        // uses.
        assertTrue(server.bodies.get(4).contains("\"g-1\"") || server.bodies.get(4).contains("p-1"));
        assertNull(Core.getInstance());
        // The guard service started with the enrollment state is stopped as the app shuts down.
        assertEquals(GuardService.class.getName(), shadowOf(AppHost.app()).getNextStoppedService().getComponent().getClassName());
    }
}
