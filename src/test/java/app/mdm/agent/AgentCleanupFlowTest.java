/*
 * Enrolls through AppHost.enroll against a test server, on a device with agents already installed,
 * then checks the request order after the first four requests, the posted failure text, that the
 * agent no profile uses is removed and that the MDM agent stays installed.
 */
package app.mdm.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import host.AppHost;
import standin.StandInServer;

/**
 * The installed MDM agent is signed by another key, so the download is rejected; the failure
 * removes an agent package that no profile uses, and is posted.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentCleanupFlowTest {
    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which this
     * turns into false.
     */
    private static boolean installed(String packageName) {
        try {
            AppHost.app().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Test
    public void rejectedUpgradeRemovesUnusedAgentsAndPostsFailure() throws Exception {
        AppHost.applyDevice("src/test/resources/start/device-agents.properties");
        StandInServer server = AppHost.enroll("src/test/resources/enroll/agent", "src/test/resources/enroll/common");
        assertEquals(Arrays.asList("POST /mdm/devices", "HEAD /agents/mdm.apk", "GET /agents/mdm.apk", "POST /v1/logs"),
                server.requests.subList(4, server.requests.size()));
        // Index 7 is the fourth request after the four skipped ones, the POST /v1/logs, whose body
        // must hold the failure text.
        assertTrue(server.bodies.get(7), server.bodies.get(7).contains("agent download or installation failure"));
        // Removal may finish later, so this waits with a limit of 20000 rather than asserting at
        // once.
        assertTrue(AppHost.runUntil(() -> !installed("com.samsung.android.knox.wkes.agent.one"), 20000));
        assertTrue(installed("com.example.mdm.agent"));
    }
}
