/*
 * Checks how the app reacts to system broadcasts and to its own retry work, each test starting
 * from a freshly booted host with the network up. A test sets the check-required preference and
 * the without-phone-connection setting, delivers an action and idles the main looper. It then
 * takes the service the app asked to start, if any. Work is inspected through WorkManager's unique
 * work named RETRY_ENROLLMENT, under which the offline retry and the server retry both appear.
 */
package com.samsung.android.knox.wkes.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.samsung.android.knox.wkes.R;
import com.samsung.android.knox.wkes.core.BulkEnrollmentCheckService;
import com.samsung.android.knox.wkes.worker.InternetConnectionRetryWorker;
import com.samsung.android.knox.wkes.worker.WORKTYPE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import app.fentenex.worker.WorkerManager;
import app.selfupdate.SilentSelfUpdateManager;
import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    @Before
    public void setUp() throws Exception {
        // Sends the app's Log output to standard out, so a failing run can be read.
        ShadowLog.stream = System.out;
        // boot clears WorkManager's singleton and initializes it for this test's application, so
        // work from an earlier test is not seen.
        AppHost.boot();
        AppHost.setNetwork(true);
    }

    private static void device(boolean checkRequired, boolean withoutPhoneMode) {
        // setPreference stores "true" and "false" as booleans, so checkRequired lands as a boolean
        // in the BulkEnrollment file.
        AppHost.setPreference("BulkEnrollment", "checkRequired", String.valueOf(checkRequired));
        // With 0, neither boot nor setup wizard completion starts a service, as
        // withoutPhoneModeOffStartsNothing asserts.
        android.provider.Settings.Global.putInt(AppHost.app().getContentResolver(),
                "setting_without_phone_connection_mode_on", withoutPhoneMode ? 1 : 0);
    }

    private static Intent deliverAndTakeStartedService(String action) {
        AppHost.deliver(action);
        // Broadcast delivery runs on the paused main looper, so it is idled before the
        // started-service queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when nothing was started; the intent is taken off the queue, so each call sees only
        // new starts.
        return shadowOf(AppHost.app()).getNextStartedService();
    }

    private static List<WorkInfo> retryWork() {
        try {
            // get() blocks on the future; checked failures are rethrown unchecked so the method
            // can be called inside BooleanSupplier lambdas.
            return WorkManager.getInstance(AppHost.app()).getWorkInfosForUniqueWork("RETRY_ENROLLMENT").get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when any work under the unique name is in the given state and carries the tag;
     * WorkManager also tags work with its worker's class name, which the offline test relies on.
     */
    private static boolean hasWork(WorkInfo.State state, String tag) {
        for (WorkInfo info : retryWork()) {
            if (info.getState() == state && info.getTags().contains(tag)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bootWithCheckDoneClearsPreETagAndDisablesBootReceiver() throws Exception {
        device(false, true);
        // A non-empty pre-ETag, so that clearing it to the empty string shows.
        SilentSelfUpdateManager.setPreETagValue(AppHost.app(), "\"old\"");
        assertNull(deliverAndTakeStartedService(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("", SilentSelfUpdateManager.readPreETag(AppHost.app()));
        // A disabled receiver gets no further broadcasts, so once the check is done later boots no
        // longer reach it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, AppHost.app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(AppHost.app(), BootCompletedReceiver.class)));
    }

    @Test
    public void bootWithCheckRequiredStartsCheckServiceInForeground() throws Exception {
        device(true, true);
        Intent started = deliverAndTakeStartedService(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(BulkEnrollmentCheckService.class.getName(), started.getComponent().getClassName());
        // Only onCreate runs here, so the assertions below prove that the foreground notification
        // is posted at creation.
        BulkEnrollmentCheckService service = Robolectric.buildService(BulkEnrollmentCheckService.class, started).create().get();
        android.app.Notification notification = shadowOf(service).getLastForegroundNotification();
        // android.text is the key of Notification.EXTRA_TEXT, the notification's content text.
        assertEquals(AppHost.app().getString(R.string.pleasewait_suw), notification.extras.getString("android.text"));
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        // Loading through the service's context proves that the icon resource resolves.
        assertNotNull(notification.getSmallIcon().loadDrawable(service));
        // The service's check thread runs on (the pinning query fails here) and stops the service.
        assertTrue(AppHost.runUntil(() -> shadowOf(service).isStoppedBySelf(), 20000));
    }

    /**
     * Even with the check required, switching the mode off leaves both actions without a started
     * service.
     */
    @Test
    public void withoutPhoneModeOffStartsNothing() {
        device(true, false);
        assertNull(deliverAndTakeStartedService(Intent.ACTION_BOOT_COMPLETED));
        assertNull(deliverAndTakeStartedService(ReceiverService.ACTION_SETUP_WIZARD_COMPLETE));
    }

    @Test
    public void setupWizardCompleteStartsCheckService() {
        device(true, true);
        Intent started = deliverAndTakeStartedService(ReceiverService.ACTION_SETUP_WIZARD_COMPLETE);
        assertEquals(BulkEnrollmentCheckService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void packageReplacedRestoresETagAndRestartsBulkInProgress() {
        device(true, true);
        SilentSelfUpdateManager.setPreETagValue(AppHost.app(), "\"new\"");
        // Stored as boolean true, since setPreference turns "true" into a boolean.
        AppHost.setPreference("BulkEnrollment", "BulkProcessing", "true");
        Intent started = deliverAndTakeStartedService(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals(BulkEnrollmentCheckService.class.getName(), started.getComponent().getClassName());
        // Mode 0 is Context.MODE_PRIVATE; the pre-ETag has moved into the ETag file's ETag key.
        assertEquals("\"new\"", AppHost.app().getSharedPreferences("ETag", 0).getString("ETag", null));
        assertEquals("", SilentSelfUpdateManager.readPreETag(AppHost.app()));
    }

    @Test
    public void offlineSchedulesNoInternetWorkThatRunsRetryOnceOnline() throws Exception {
        device(true, true);
        // Going offline before boot makes the receiver start no service and enqueue
        // InternetConnectionRetryWorker work.
        AppHost.setNetwork(false);
        assertNull(deliverAndTakeStartedService(Intent.ACTION_BOOT_COMPLETED));
        String worker = InternetConnectionRetryWorker.class.getName();
        assertTrue(AppHost.runUntil(() -> hasWork(WorkInfo.State.ENQUEUED, worker), 10000));
        // The host runs until a quiet second passes, 5 s pass or Core is null; the work must still
        // be waiting afterwards.
        AppHost.run(1000, 5000);
        assertTrue(hasWork(WorkInfo.State.ENQUEUED, worker));

        // Online, the work runs and hands ACTION_RETRY_ENROLLMENT on, so the check service starts
        // and schedules SERVER_RETRY work of its own under the same name.
        AppHost.setNetwork(true);
        // 20 s of host steps leave room for the worker to run, the service to start and its own
        // work to be enqueued.
        assertTrue(AppHost.runUntil(() -> hasWork(WorkInfo.State.ENQUEUED, "SERVER_RETRY"), 20000));
    }

    /**
     * With the check done, SERVER_RETRY work is scheduled directly and must come back for another
     * try.
     */
    @Test
    public void serverRetryWorkAnswersRetry() throws Exception {
        device(false, true);
        WorkerManager.INSTANCE.scheduleWork(0, WORKTYPE.SERVER_RETRY);
        // runAttemptCount counts finished runs, so ENQUEUED with a count of 1 means one run ended
        // in Result.retry() rather than in success or failure.
        assertTrue(AppHost.runUntil(() -> hasWork(WorkInfo.State.ENQUEUED, "SERVER_RETRY") && retryWork().get(0).getRunAttemptCount() == 1, 20000));
    }
}
