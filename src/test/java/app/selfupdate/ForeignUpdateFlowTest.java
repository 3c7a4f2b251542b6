/*
 * Enrolls with resources whose downloaded update APK carries another package name. It checks that
 * the flow stops right after the download GET, that no pre-ETag is stored, and that the app ends
 * shut down.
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

/** A downloaded update that is not this app's package is dropped: no pre-ETag, and the check fails. */
@RunWith(RobolectricTestRunner.class)
public class ForeignUpdateFlowTest {
    @Test
    public void foreignPackageIsNotInstalled() throws Exception {
        StandInServer server = AppHost.enroll("src/test/resources/enroll/foreignupdate", "src/test/resources/enroll/newversion",
                "src/test/resources/enroll/selfupdate", "src/test/resources/enroll/common");
        assertEquals("GET /wlatest", server.requests.get(server.requests.size() - 1));
        // An empty string here means no pre-ETag was saved ahead of an install.
        assertEquals("", SilentSelfUpdateManager.readPreETag(AppHost.app()));
        assertNull(Core.getInstance());
    }
}
