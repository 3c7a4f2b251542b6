package com.samsung.android.knox.wkes.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.transfer.ServerUtils;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    @Test
    public void applicationFromManifestBuildsUserAgent() {
        Core core = (Core) RuntimeEnvironment.getApplication();
        assertSame(core, Core.getInstance());
        assertTrue(ServerUtils.USER_AGENT, ServerUtils.USER_AGENT.startsWith("UMC/1.0.0 ("));
        assertEquals("seg.example:443", ServerUtils.normalizeServerUrl("https://seg.example/v2/profiles"));
    }
}
