/*
 * Covers a self-update check placed inside a profile lookup that answers 401. The first profile
 * GET goes without an attestation nonce, the CDN lookup and HEAD find no newer version, and the
 * second profile GET carries the nonce before device registration. A second test pins down the
 * version comparison behind the update decision.
 */
package app.selfupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.logging.DeviceUtils;
import app.transfer.GslbManager;
import host.AppHost;
import standin.StandInServer;

/** A 401 profile lookup: the self-update check finds no update, and the lookup goes again with the nonce. */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateFlowTest {
    @Test
    public void noUpdateLeadsToAttestedLookup() throws Exception {
        StandInServer server = AppHost.enroll("src/test/resources/enroll/selfupdate", "src/test/resources/enroll/byod",
                "src/test/resources/enroll/common");
        assertEquals(Arrays.asList("GET /service/umc/leafcert", "GET /bulkbucket/bulkenroll-filters-v2",
                "POST /KnoxGSLB/v2/lookup/segd-api", "GET /v2/profiles", "POST /KnoxGSLB/v2/lookup/umc-cdn",
                "HEAD /wlatest", "GET /v2/profiles", "POST /mdm/devices"), server.requests);
        // Header maps are indexed like requests: index 3 is the first profile GET, and index 6 is
        // the repeated one.
        assertNull(server.headers.get(3).get("attestation-nonce"));
        assertEquals("n-1", server.headers.get(6).get("attestation-nonce"));
        // The CDN URL is stored with its port and no path.
        assertEquals("https://cdn.example:443", GslbManager.getStoredUrl(AppHost.app(), "umc-cdn"));
    }

    @Test
    public void updateDecisionComparesVersionsPartByPart() {
        // Parts compare as numbers, so 10 beats 9. A longer version ending in a zero counts as
        // above the shorter one, while 1.2 is not above itself.
        assertTrue(DeviceUtils.isVersionAbove("1.10", "1.9"));
        assertTrue(DeviceUtils.isVersionAbove("1.2.0", "1.2"));
        assertFalse(DeviceUtils.isVersionAbove("1.2", "1.2"));
        assertFalse(DeviceUtils.isVersionAbove("0.9.9", "1.0"));
        // isVersionAtMost is not the plain inverse of isVersionAbove: 1.2 counts as at most 1.2.0,
        // and equal versions pass.
        assertTrue(DeviceUtils.isVersionAtMost("1.2", "1.2.0"));
        assertTrue(DeviceUtils.isVersionAtMost("3.0", "3.0"));
        assertFalse(DeviceUtils.isVersionAtMost("3.1", "3.0"));
    }
}
