/*
 * Runs a one-off bulk enrollment check as a foreground service. onCreate creates a low-importance
 * notification channel, enters the foreground with a notification on that channel, then starts a
 * worker thread. The thread calls startBulkEnrollCheck, which delegates to runBulkEnrollCheck, and
 * then stops the service whether or not the check threw. When a check is required,
 * runBulkEnrollCheck passes a launch URI carrying program=BULK_ENROLL through Core's
 * setLaunchParameters and then processLaunchParameters.
 */
package com.samsung.android.knox.wkes.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.samsung.android.knox.wkes.R;

import app.fentenex.context.ContextHolder;
import app.enrollment.EnrollmentUtils;
import app.logging.Logger;

public class BulkEnrollmentCheckService extends Service {
    private static final String TAG = "WKES:BulkEnrollCheckService";

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "BulkEnrollCheckService created");

        // The id "wkes" must match the channel id given to Notification.Builder below, and the
        // channel must exist before that notification is posted.
        final NotificationChannel channel = new NotificationChannel(
                "wkes", "wkes-foreground-service-channel", NotificationManager.IMPORTANCE_LOW);

        final NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);

        final Notification notification = new Notification.Builder(ContextHolder.getAppContext(), "wkes")
                .setSmallIcon(getApplicationInfo().icon).setContentText(getApplicationContext().getString(R.string.pleasewait_suw)).build();

        // Needed because the service is launched through startForegroundService; 4444 is the id of
        // this foreground notification.
        startForeground(4444, notification);

        new CheckThread(getApplicationContext()).start();
    }

    class CheckThread extends java.lang.Thread {
        public Context context;

        public CheckThread(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            try {
                BulkEnrollmentCheckService.startBulkEnrollCheck(this.context);
            } catch (final Exception e) {
                e.printStackTrace();
            }

            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "BulkEnrollCheckService onDestroy");
        super.onDestroy();
    }

    public static void startBulkEnrollCheck(final Context context) {
        BulkEnrollmentCheckService.runBulkEnrollCheck(context);
    }

    public static void runBulkEnrollCheck(final Context context) {
        if (EnrollmentUtils.isCheckRequired(context)) {
            Logger.verbose(TAG, "Current program = " + Core.getInstance().getProgram());
            // Only program is set, so parsing this URI leaves email and mdmToken null and stores
            // empty strings for both URLs.
            final Uri.Builder builder = Uri.parse("smdm://umc.html").buildUpon();
            builder.appendQueryParameter("program", "BULK_ENROLL");
            Core.getInstance().setLaunchParameters(builder.build().toString());
            Core.getInstance().processLaunchParameters();
        }
    }
}
