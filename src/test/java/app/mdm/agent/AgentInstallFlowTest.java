package app.mdm.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** A device whose management lists an MDM agent: downloaded, checked, installed, result posted. */
@RunWith(RobolectricTestRunner.class)
public class AgentInstallFlowTest {
    @Test
    public void agentIsInstalledAndSuccessPosted() throws Exception {
        StandInServer server = AppHost.enroll("src/test/resources/enroll/agent", "src/test/resources/enroll/common");
        assertEquals(Arrays.asList("POST /mdm/devices", "GET /agents/mdm.apk", "POST /v1/logs"),
                server.requests.subList(4, server.requests.size()));
        assertTrue(server.bodies.get(6), server.bodies.get(6).contains("true"));
        assertFalse(EnrollmentUtils.isCheckRequired(AppHost.app()));
        assertNull(Core.getInstance());
    }
}
