/*
 * Enrolls where the CDN lookup returns an endpoint for another service, so no update URL is
 * stored. The flow ends at that lookup with Core shut down.
 */
package app.selfupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.samsung.android.knox.wkes.core.Core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;
import standin.StandInServer;

/** The update server lookup answers for another service: no update URL, so the check fails and the app shuts down. */
@RunWith(RobolectricTestRunner.class)
public class UpdateUrlMissingFlowTest {
    @Test
    public void lookupWithoutUpdateUrlEndsTheCheck() throws Exception {
        StandInServer server = AppHost.enroll("src/test/resources/enroll/umcother", "src/test/resources/enroll/updatefails",
                "src/test/resources/enroll/common");
        // No HEAD follows, since there is no update URL to probe.
        assertEquals("POST /KnoxGSLB/v2/lookup/umc-cdn", server.requests.get(server.requests.size() - 1));
        assertNull(Core.getInstance());
    }
}
