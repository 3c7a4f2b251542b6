/*
 * Checks the application object that the Robolectric manifest creates: it registers itself as
 * Core's instance and builds ServerUtils' user agent. setLaunchParameters parses a launch URI into
 * static fields and stored service URLs. Each new launch URI replaces the earlier state rather
 * than merging with it.
 */
package com.samsung.android.knox.wkes.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.transfer.GslbManager;
import app.transfer.ServerUtils;

import com.samsung.android.knox.wkes.constants.ServerConstants;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    @Test
    public void applicationFromManifestBuildsUserAgent() {
        Core core = (Core) RuntimeEnvironment.getApplication();
        assertSame(core, Core.getInstance());
        assertTrue(ServerUtils.USER_AGENT, ServerUtils.USER_AGENT.startsWith("UMC/1.0.0 ("));
        // Normalizing drops the scheme and path and adds the default HTTPS port.
        assertEquals("seg.example:443", ServerUtils.normalizeServerUrl("https://seg.example/v2/profiles"));
    }

    @Test
    public void launchParametersStoreUrlsAndMapServiceType() {
        Core core = (Core) RuntimeEnvironment.getApplication();
        core.setLaunchParameters("smdm://umc.html?program=BULK_ENROLL&seg_url=https://seg.example/v2"
                + "&update_url=https://umc.example&service_type=kg&email=a@b.example");
        // The kg service type is mapped to AF rather than kept as given.
        assertEquals(ServerConstants.SERVICE_TYPE.AF, Core.serviceType);
        assertEquals("a@b.example", Core.email);
        assertEquals("https://seg.example/v2", GslbManager.getStoredUrl(core, "segd-api"));
        assertEquals("https://umc.example", GslbManager.getStoredUrl(core, "umc-cdn"));

        // An unknown type gives UNKNOWN, and the missing program and seg_url clear what the first
        // call set.
        core.setLaunchParameters("smdm://umc.html?service_type=XX");
        assertEquals(ServerConstants.SERVICE_TYPE.UNKNOWN, Core.serviceType);
        assertNull(Core.program);
        assertNull(GslbManager.getStoredUrl(core, "segd-api"));

        // An empty launch string still leaves the type at UNKNOWN.
        core.setLaunchParameters("");
        assertEquals(ServerConstants.SERVICE_TYPE.UNKNOWN, Core.serviceType);
    }
}
