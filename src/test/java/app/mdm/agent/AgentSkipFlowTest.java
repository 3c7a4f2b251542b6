/*
 * Runs a full enrollment against StandInServer on a device whose agent package already has a
 * stored agent URL, ETag and Last-Modified value. It then checks that, after device registration,
 * the agent is only probed with HEAD and the flow goes straight on to log upload, with no GET for
 * the APK.
 */
package app.mdm.agent;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import host.AppHost;
import standin.StandInServer;

/** The MDM agent is installed from the same URL with the same ETag and Last-Modified: not downloaded again. */
@RunWith(RobolectricTestRunner.class)
public class AgentSkipFlowTest {
    @Test
    public void installedAgentWithSameHeadersIsSkipped() throws Exception {
        AppHost.applyDevice("src/test/resources/start/device-agents.properties");
        // The preferences file is keyed by the agent's package name. The three stored values are
        // what the HEAD answer is compared against.
        AppHost.app().getSharedPreferences("PKG_com.example.mdm.agent", Context.MODE_PRIVATE).edit()
                .putString("mdmAgentUrl", "https://cdn.example/agents/mdm.apk")
                .putString("eTag", "\"agent-3\"")
                .putString("lastModified", "Tue, 15 Dec 2026 10:00:00 GMT").commit();
        StandInServer server = AppHost.enroll("src/test/resources/enroll/agent", "src/test/resources/enroll/common");
        // Indices 0 to 3 hold the shared certificate, filter, gateway lookup and profile requests,
        // so the slice from index 4 holds only registration and the agent steps.
        assertEquals(Arrays.asList("POST /mdm/devices", "HEAD /agents/mdm.apk", "POST /v1/logs"),
                server.requests.subList(4, server.requests.size()));
    }
}
