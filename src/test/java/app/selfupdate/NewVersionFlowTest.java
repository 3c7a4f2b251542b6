/*
 * Drives the self-update path where the CDN offers a newer version. After enrollment it checks the
 * HEAD and GET of the latest APK and that the ETag is held as a pre-ETag. It then delivers the
 * package-replaced broadcast and checks that the ETag moves to the main store and the check
 * service starts again.
 */
package app.selfupdate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.samsung.android.knox.wkes.core.BulkEnrollmentCheckService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import host.AppHost;
import standin.StandInServer;

/** A newer version on the CDN: this app's APK is downloaded and installed, the pre-ETag kept until the package is replaced. */
@RunWith(RobolectricTestRunner.class)
public class NewVersionFlowTest {
    @Test
    public void newerVersionIsInstalledAndItsETagRestoredAfterReplace() throws Exception {
        StandInServer server = AppHost.enroll("src/test/resources/enroll/newversion", "src/test/resources/enroll/selfupdate",
                "src/test/resources/enroll/common");
        // Indices 0 to 4 hold the certificate, filter, gateway lookup, profile and CDN lookup
        // requests, so the update check starts at index 5.
        assertEquals(Arrays.asList("HEAD /wlatest", "GET /wlatest"), server.requests.subList(5, server.requests.size()));
        assertEquals("\"wkes-9\"", SilentSelfUpdateManager.readPreETag(AppHost.app()));

        // The broadcast is handled on the main looper, so the looper is idled before either store
        // is read.
        AppHost.deliver(Intent.ACTION_MY_PACKAGE_REPLACED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\"wkes-9\"", AppHost.app().getSharedPreferences("ETag", 0).getString("ETag", null));
        // Once restored, the pre-ETag is cleared, so a later replace cannot reapply it.
        assertEquals("", SilentSelfUpdateManager.readPreETag(AppHost.app()));
        assertEquals(BulkEnrollmentCheckService.class.getName(),
                shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
    }
}
