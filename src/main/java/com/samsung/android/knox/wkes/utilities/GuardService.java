/*
 * Runs a foreground service that does no work beyond showing a low-importance please-wait
 * notification. Callers use the static startGuard and stopGuard helpers, which go through the
 * application context. onCreate creates the notification channel and promotes the service with
 * startForeground. The service refuses binding and asks not to be restarted once killed.
 */
package com.samsung.android.knox.wkes.utilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.samsung.android.knox.wkes.R;

import app.fentenex.context.ContextHolder;
import app.logging.Logger;

public class GuardService extends Service {

    public static void startGuard(Context context) {
        Intent guardService = new Intent(context, GuardService.class);
        // startForegroundService obliges the service to call startForeground shortly after
        // starting, which onCreate does; the returned component is null if no matching service
        // exists.
        ComponentName componentName = context.getApplicationContext().startForegroundService(guardService);

        Logger.debug("WKES:GuardService","@GuardService - startService Result = " + componentName);
    }

    public static void stopGuard(Context context) {
        Intent guardService = new Intent(context, GuardService.class);
        // True only when a running instance matched and was stopped, false if none was running.
        boolean stopped = context.getApplicationContext().stopService(guardService);

        Logger.debug("WKES:GuardService","@GuardService - stopService Result = " + stopped);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service can only be started and stopped.
        return null;
    }

    @Override
    public void onCreate() {
        Logger.debug("WKES:GuardService", "@GuardService oncreate()");
        //notification channel is needed to run any foreground service on android --
        NotificationChannel channel = new NotificationChannel("wkes", "wkes-foreground-service-channel", NotificationManager.IMPORTANCE_LOW );
        //notification channel -- end

        NotificationManager notificationManager = (NotificationManager)  getSystemService(NotificationManager.class);
        // Runs on every onCreate; creating a channel whose id already exists does not add a second
        // channel.
        notificationManager.createNotificationChannel(channel);

        // The channel id must match the one created above, or the notification cannot be posted on
        // Android 8 and later.
        Notification.Builder notificationBuilder = new Notification.Builder(ContextHolder.getAppContext(), "wkes");
        Notification notification = notificationBuilder.setSmallIcon(getApplicationInfo().icon)
                .setContentText(getApplicationContext().getString(R.string.pleasewait_suw)).build();

        startForeground(4444,notification);
    }

    @Override
    public void onDestroy() {
        Logger.debug("WKES:GuardService", "@GuardService onDestroy()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("WKES:GuardService", "@GuardService onStartCommand()");
        // Not sticky, so a service killed by the system stays stopped until startGuard is called
        // again.
        return Service.START_NOT_STICKY;
    }
}
