/*
 * Enrolls with resources where the update check's HEAD request fails. It checks that HEAD is the
 * last request, that Core has shut down, and that the unique RETRY_ENROLLMENT work holds exactly
 * one entry with no SERVER_RETRY tag.
 */
package app.selfupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.samsung.android.knox.wkes.core.Core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import host.AppHost;
import standin.StandInServer;

/** A self-update check that fails: NO_INTERNET work replaces the retry, and the app shuts down. */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateFailureFlowTest {
    @Test
    public void failedCheckSchedulesNoInternetWorkAndShutsDown() throws Exception {
        StandInServer server = AppHost.enroll("src/test/resources/enroll/updatefails", "src/test/resources/enroll/common");
        assertEquals("HEAD /wlatest", server.requests.get(server.requests.size() - 1));
        assertNull(Core.getInstance());
        List<WorkInfo> work = WorkManager.getInstance(AppHost.app()).getWorkInfosForUniqueWork("RETRY_ENROLLMENT").get();
        // Unique work keeps one entry, so a single item shows the no-internet work took the
        // retry's place instead of being added beside it.
        assertEquals(1, work.size());
        // The tag set is the failure message, so a wrong tag shows every tag present.
        assertTrue(work.get(0).getTags().toString(), !work.get(0).getTags().contains("SERVER_RETRY"));
    }
}
