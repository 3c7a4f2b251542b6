/*
 * Schedules one-time background jobs that run InternetConnectionRetryWorker once the device has a
 * network connection, passing a WORKTYPE name under the "WORKTYPE" input key. scheduleWork routes
 * each work type to one of three request builders, and scheduleWithDefaultDelay and
 * scheduleServerRetryRandomly supply the delay it passes on. All three requests share the unique
 * work name "RETRY_ENROLLMENT", so only one is queued at a time. A plain server retry keeps a
 * request that is already queued, while the other two kinds replace it.
 */
package app.fentenex.worker;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.logging.Logger;
import app.fentenex.context.ContextHolder;

import com.samsung.android.knox.wkes.worker.InternetConnectionRetryWorker;
import com.samsung.android.knox.wkes.worker.WORKTYPE;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

///this class handles SERVER_RETRY, SERVER_RETRY_RANDOM_INTERVAL, NO_INTERNET work requests.
public final class WorkerManager {

    public static final WorkerManager INSTANCE = new WorkerManager();
    public static final String TAG = "WKES:WorkerManager";
    /**
     * Mutable shared default of 120000 ms; scheduleWithDefaultDelay reads its value at call time.
     */
    public static long retryDelayMillis = TimeUnit.MINUTES.toMillis(2);

    /// Cancel scheduled server retry requests
    public final void cancelServerUnreachableSchedule() {
        // cancelAllWork stops every WorkManager request of the app, not only the RETRY_ENROLLMENT
        // chain.
        WorkManager.getInstance(ContextHolder.getAppContext()).cancelAllWork();
        Logger.info(TAG, "@cancelServerUnreachableSchedule ");
    }

    /// Retry enrollment
    public final void scheduleRetryEnrollment(long delay) {
        Logger.debug(TAG, "@retryEnrollment " + delay);
        // The exponential backoff starting at 60 s applies only when the worker asks for a retry;
        // the other two requests keep WorkManager's default backoff.
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(InternetConnectionRetryWorker.class).setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).setInitialDelay(delay, TimeUnit.MILLISECONDS).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.SECONDS).setInputData(new Data.Builder().putString("WORKTYPE", WORKTYPE.SERVER_RETRY.name()).build());
        OneTimeWorkRequest request = builder.addTag(WORKTYPE.SERVER_RETRY.name()).build();
        // With KEEP, a RETRY_ENROLLMENT request that is already pending or running wins and this
        // one is dropped, so repeated calls don't push the start time further out.
        WorkManager.getInstance(ContextHolder.getAppContext()).beginUniqueWork("RETRY_ENROLLMENT", ExistingWorkPolicy.KEEP, request).enqueue();
    }

    /// Connect server with random interval
    public final void scheduleRetryConnectServerWithRandomInterval(long delay) {
        Logger.debug(TAG, "@retryConnectServerWithRandomInterval " + delay);
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(InternetConnectionRetryWorker.class).setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).setInitialDelay(delay, TimeUnit.MILLISECONDS).setInputData(new Data.Builder().putString("WORKTYPE", WORKTYPE.SERVER_RETRY_RANDOM_INTERVAL.name()).build());
        // Tagged SERVER_RETRY like the plain retry, so lookups by that tag match both kinds; the
        // input data still carries SERVER_RETRY_RANDOM_INTERVAL.
        OneTimeWorkRequest request = builder.addTag(WORKTYPE.SERVER_RETRY.name()).build();
        // REPLACE cancels any queued RETRY_ENROLLMENT request, including one that
        // scheduleRetryEnrollment kept, and starts this one in its place.
        WorkManager.getInstance(ContextHolder.getAppContext()).beginUniqueWork("RETRY_ENROLLMENT", ExistingWorkPolicy.REPLACE, request).enqueue();
    }


    ///Enroll on network connected.
    public final void scheduleRetryEnrollmentOnNetworkConnected() {
        Logger.debug(TAG, "@retryEnrollmentOnNetworkConnected");
        // No initial delay and no tag: the job starts as soon as the connected constraint is met.
        OneTimeWorkRequest.Builder builder =
                new OneTimeWorkRequest.Builder(InternetConnectionRetryWorker.class).setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).
                        setInputData(new Data.Builder().putString("WORKTYPE", WORKTYPE.NO_INTERNET.name()).build());
        OneTimeWorkRequest request = builder.build();
        WorkManager.getInstance(ContextHolder.getAppContext()).beginUniqueWork("RETRY_ENROLLMENT", ExistingWorkPolicy.REPLACE, request).enqueue();
    }

    public final void scheduleServerRetryRandomly() {
        Logger.info(TAG, "@scheduleServerRetryRandomly");
        // random delay of 1 to 15 minutes
        int randomTimeMillis = ThreadLocalRandom.current().nextInt(1, 16) * 1000 * 60;
        scheduleWork(randomTimeMillis, WORKTYPE.SERVER_RETRY_RANDOM_INTERVAL);
    }

    /**
     * schedules work manager task for the provided [worktype]
     * @param delay delay in milli seconds
     * @param workType type of work
     */
    public final void scheduleWork(long delay, WORKTYPE workType) {
        Logger.info(TAG, "@scheduleWork, delay " + delay + ", workType: " + workType);
        // NO_INTERNET ignores the delay argument, and a null workType makes the enum switch throw
        // NullPointerException.
        switch (workType) {
            case NO_INTERNET:
                scheduleRetryEnrollmentOnNetworkConnected();
                break;
            case SERVER_RETRY:
                scheduleRetryEnrollment(delay);
                break;
            case SERVER_RETRY_RANDOM_INTERVAL:
                scheduleRetryConnectServerWithRandomInterval(delay);
                break;
        }
    }

    public final void scheduleWithDefaultDelay(WORKTYPE worktype) {
        scheduleWork(retryDelayMillis, worktype);
    }

}
