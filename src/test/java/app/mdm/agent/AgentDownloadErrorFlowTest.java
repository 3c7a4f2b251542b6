/*
 * Enrolls against a test server whose agent file is missing, and checks that a single GET with no
 * HEAD before it is followed by a log post carrying the failure text.
 */
package app.mdm.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import host.AppHost;
import standin.StandInServer;

/** An agent that cannot be downloaded (404): the failure is posted. */
@RunWith(RobolectricTestRunner.class)
public class AgentDownloadErrorFlowTest {
    @Test
    public void downloadErrorPostsFailure() throws Exception {
        StandInServer server = AppHost.enroll("src/test/resources/enroll/agentmissing", "src/test/resources/enroll/agent",
                "src/test/resources/enroll/common");
        assertEquals(Arrays.asList("POST /mdm/devices", "GET /agents/missing.apk", "POST /v1/logs"),
                server.requests.subList(4, server.requests.size()));
        // Index 6 is the third request after the four skipped ones, the POST /v1/logs.
        assertTrue(server.bodies.get(6), server.bodies.get(6).contains("agent download or installation failure"));
    }
}
