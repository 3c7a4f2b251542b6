/*
 * Enrolls with two agents listed and checks that each is fetched with one GET, the second agent
 * first, then that the posted result contains "true", the check flag is cleared, the MDM agent's
 * download headers are saved in their own preferences file and no Core instance remains.
 */
package app.mdm.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import com.samsung.android.knox.wkes.core.Core;

import app.enrollment.EnrollmentUtils;
import host.AppHost;
import standin.StandInServer;

/** A device whose management lists a secondary agent and an MDM agent: each downloaded, checked and installed in turn, then the result posted. */
@RunWith(RobolectricTestRunner.class)
public class AgentInstallFlowTest {
    @Test
    public void agentsAreInstalledInTurnAndSuccessPosted() throws Exception {
        StandInServer server = AppHost.enroll("src/test/resources/enroll/agents2", "src/test/resources/enroll/agent",
                "src/test/resources/enroll/common");
        assertEquals(Arrays.asList("POST /mdm/devices", "GET /agents/second.apk", "GET /agents/mdm.apk", "POST /v1/logs"),
                server.requests.subList(4, server.requests.size()));
        // Index 7 is the log post, the fourth request after the four skipped ones.
        assertTrue(server.bodies.get(7), server.bodies.get(7).contains("true"));
        assertFalse(EnrollmentUtils.isCheckRequired(AppHost.app()));
        // The preferences file name is "PKG_" followed by the agent's package name; it holds the
        // download URL and the ETag and Last-Modified values.
        SharedPreferences headers = AppHost.app().getSharedPreferences("PKG_com.example.mdm.agent", Context.MODE_PRIVATE);
        assertEquals("https://cdn.example/agents/mdm.apk", headers.getString("mdmAgentUrl", null));
        assertEquals("\"agent-3\"", headers.getString("eTag", null));
        assertEquals("Tue, 15 Dec 2026 10:00:00 GMT", headers.getString("lastModified", null));
        assertNull(Core.getInstance());
    }
}
