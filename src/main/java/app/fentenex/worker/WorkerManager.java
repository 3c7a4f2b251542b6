package app.fentenex.worker;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;

import c.q.b_2;
import c.q.d_2;
import c.q.j_2;
import c.q.o;
import c.q.p;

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
     * Two minutes, 120000 ms. Public and mutable, and read on every call to
     * scheduleWithDefaultDelay, so a change affects later schedules.
     */
    public static long retryDelayMillis = TimeUnit.MINUTES.toMillis((long) 2);

    /// Cancel scheduled server retry requests
    public final void cancelServerUnreachableSchedule() {
        o.d(ContextHolder.getAppContext()).c();
        Logger.info(TAG, "@cancelServerUnreachableSchedule ");
    }

    /// Retry enrollment
    public final void scheduleRetryEnrollment(long delay) {
        Logger.debug(TAG, "@retryEnrollment " + delay);
        // Only SERVER_RETRY gets exponential backoff starting at 60 seconds; the other requests
        // keep the library default.
        p.a taggedBuilder = new j_2.a(InternetConnectionRetryWorker.class).f(new b_2.a().b(NetworkType.CONNECTED).a()).g(delay, TimeUnit.MILLISECONDS).e(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.SECONDS).h(new d_2.a().e("WORKTYPE", WORKTYPE.SERVER_RETRY.name()).a());
        j_2.a builder = (j_2.a)taggedBuilder;
        p request = ((j_2.a) builder.a(WORKTYPE.SERVER_RETRY.name())).b();
        p oneTimeWorkRequest = request;
        // KEEP means an already queued RETRY_ENROLLMENT request stays and this delay is dropped;
        // the other schedulers use REPLACE and supersede it.
        o.d(ContextHolder.getAppContext()).a("RETRY_ENROLLMENT", ExistingWorkPolicy.KEEP, (j_2) oneTimeWorkRequest).a();
    }

    /// Connect server with random interval
    public final void scheduleRetryConnectServerWithRandomInterval(long delay) {
        Logger.debug(TAG, "@retryConnectServerWithRandomInterval " + delay);
        p.a taggedBuilder = new j_2.a(InternetConnectionRetryWorker.class).f(new b_2.a().b(NetworkType.CONNECTED).a()).g(delay, TimeUnit.MILLISECONDS).h(new d_2.a().e("WORKTYPE", WORKTYPE.SERVER_RETRY_RANDOM_INTERVAL.name()).a());
        j_2.a builder = (j_2.a) taggedBuilder;
        p request = ((j_2.a) builder.a(WORKTYPE.SERVER_RETRY.name())).b();
        p oneTimeWorkRequest = request;
        // REPLACE means this request supersedes any pending work under the shared RETRY_ENROLLMENT
        // name.
        o.d(ContextHolder.getAppContext()).a("RETRY_ENROLLMENT", ExistingWorkPolicy.REPLACE, (j_2) oneTimeWorkRequest).a();
    }


    ///Enroll on network connected.
    public final void scheduleRetryEnrollmentOnNetworkConnected() {
        Logger.debug(TAG, "@retryEnrollmentOnNetworkConnected");
        // No delay is set, so this request runs once a network connection is available.
        p.a taggedBuilder =
                new j_2.a(InternetConnectionRetryWorker.class).f(new b_2.a().b(NetworkType.CONNECTED).a()).
                        h(new d_2.a().e("WORKTYPE", WORKTYPE.NO_INTERNET.name()).a());
        j_2.a builder = (j_2.a) taggedBuilder;
        p request = builder.b();
        p oneTimeWorkRequest = request;
        o.d(ContextHolder.getAppContext()).a("RETRY_ENROLLMENT", ExistingWorkPolicy.REPLACE, (j_2) oneTimeWorkRequest).a();
    }

    public final void scheduleServerRetryRandomly() {
        Logger.info(TAG, "@scheduleServerRetryRandomly");
        // random delay of 1 to 15 minutes
        int randomTimeMillis = ThreadLocalRandom.current().nextInt(1, 16) * 1000 * 60;
        scheduleWork((long) randomTimeMillis, WORKTYPE.SERVER_RETRY_RANDOM_INTERVAL);
    }

    /**
     * schedules work manager task for the provided [worktype]
     * @param delay delay in milli seconds
     * @param workType type of work
     */
    public final void scheduleWork(long delay, WORKTYPE workType) {
        Logger.info(TAG, "@scheduleWork, delay " + delay + ", workType: " + workType);
        // A null workType throws NullPointerException here. NO_INTERNET ignores delay, and any
        // other value schedules nothing.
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
        long j = retryDelayMillis;
        scheduleWork(j, worktype);
    }

}
