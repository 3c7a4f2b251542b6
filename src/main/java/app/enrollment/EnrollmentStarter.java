/*
 * Starts or resumes bulk enrollment for a given state machine state. A caller first registers an
 * EnrollmentCallback through withCallback, which stores it in a static field shared by the single
 * instance, and then calls startBulkEnrollment. That method schedules retry work according to
 * whether a profile id is stored and sets the callback's enrolled state. It then either checks
 * connectivity or, once certificate pinning data is fetched, posts the launch message.
 */
package app.enrollment;

import android.content.Context;
import android.text.TextUtils;

import com.samsung.android.knox.wkes.core.BulkEnrollmentInitiator;
import com.samsung.android.knox.wkes.enrollment.BulkEnrollmentManager;
import com.samsung.android.knox.wkes.worker.WORKTYPE;

import app.fentenex.context.ContextHolder;
import app.logging.DeviceUtils;
import app.logging.Logger;
import app.security.PinningManager;
import app.fentenex.worker.WorkerManager;

public class EnrollmentStarter {

    public static EnrollmentCallback callback;

    public EnrollmentStarter() {}

    /**
     * Replaces the static callback for every user of the singleton. startBulkEnrollment
     * dereferences it, so this must be called first or a NullPointerException follows.
     */
    public static EnrollmentStarter withCallback(EnrollmentCallback _callback) {
        callback = _callback;
        return InstanceHolder.INSTANCE;
    }

    public void startBulkEnrollment(Context context, BulkEnrollmentManager.State state) {

        Logger.info("WKES:EnrollmentStarter", "startBulkEnrollment: state  " + state);
        String profileId = EnrollmentUtils.getEnrolledProfileIdSafe(ContextHolder.getAppContext());
        // A stored id that is not null, empty or "0" counts as enrolled, so the server-unreachable
        // schedule is cancelled and a randomized retry is scheduled; otherwise a default-delay
        // retry is queued.
        if(!TextUtils.isEmpty(profileId) && !profileId.equals("0")) {
            WorkerManager.INSTANCE.cancelServerUnreachableSchedule();
            WorkerManager.INSTANCE.scheduleServerRetryRandomly();
        } else{
            WorkerManager.INSTANCE.scheduleWithDefaultDelay(WORKTYPE.SERVER_RETRY);
        }
        callback.setEnrolledState(BulkEnrollmentInitiator.isWithoutPhoneConnectionMode(context));
        if (state == BulkEnrollmentManager.State.STATE_ENROLLMENT) {
            Logger.debug("WKES:EnrollmentStarter","@startBulkEnrollment -  state is STATE_ENROLLMENT");
            // In STATE_ENROLLMENT with a data connection the flow is taken as already running;
            // without one, a NO_INTERNET job is scheduled.
            if(DeviceUtils.checkDataConnection(context)) {
                Logger.info("WKES:EnrollmentStarter", "Enrollment already started, do nothing");
            }
            else {
                WorkerManager.INSTANCE.scheduleWithDefaultDelay(WORKTYPE.NO_INTERNET);
            }
        }
        else {
            // If pinning certificates cannot be queried and saved, the launch message is not
            // posted and the end log is skipped.
            if (!PinningManager.getInstance().queryAndSaveCertificates()) {
                Logger.debug("WKES:EnrollmentStarter", "Pinning query failed");
                return;
            }
            state.postMessage(BulkEnrollmentManager.StateMessage.MSG_BULK_ENROLLMENT_LAUNCH, null);
        }


        Logger.debug("WKES:EnrollmentStarter", "end StartBulkEnrollment: state  " + state);
    }

    public static class InstanceHolder {
        public static final EnrollmentStarter INSTANCE = new EnrollmentStarter();
    }

}
