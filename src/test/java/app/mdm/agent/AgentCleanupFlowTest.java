package app.mdm.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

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
    private static PackageInfo install(String packageName, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {signature};
        shadowOf(AppHost.app().getPackageManager()).installPackage(info);
        return info;
    }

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
        install("com.example.mdm.agent", new Signature("00ff"));
        install("com.samsung.android.knox.wkes.agent.one", new Signature("00ff"));
        StandInServer server = AppHost.enroll("src/test/resources/enroll/agent", "src/test/resources/enroll/common");
        assertEquals(Arrays.asList("POST /mdm/devices", "HEAD /agents/mdm.apk", "GET /agents/mdm.apk", "POST /v1/logs"),
                server.requests.subList(4, server.requests.size()));
        assertTrue(server.bodies.get(7), server.bodies.get(7).contains("agent download or installation failure"));
        assertTrue(AppHost.runUntil(() -> !installed("com.samsung.android.knox.wkes.agent.one"), 20000));
        assertTrue(installed("com.example.mdm.agent"));
    }
}
