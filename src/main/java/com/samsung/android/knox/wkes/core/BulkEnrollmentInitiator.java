/*
 * Gates the bulk enrollment check on connectivity: startCheckServiceIfOnline starts
 * BulkEnrollmentCheckService only when isOnFreeNetwork finds a data connection. When there is
 * none, isOnFreeNetwork schedules NO_INTERNET work with the default delay and returns false. The
 * broadcast callback only logs the action.
 */
package com.samsung.android.knox.wkes.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.samsung.android.knox.wkes.worker.WORKTYPE;

import app.logging.Logger;
import app.logging.DeviceUtils;
import app.fentenex.worker.WorkerManager;

public class BulkEnrollmentInitiator extends BroadcastReceiver {
    private static final String TAG = "WKES:BulkEnrollmentInitiator";

    public static void startCheckServiceIfOnline(final Context context) {
        if (isOnFreeNetwork(context)) {
            final Intent serviceIntent = new Intent(context, BulkEnrollmentCheckService.class);
            // The foreground variant matches the service, which calls startForeground in its own
            // onCreate.
            context.startForegroundService(serviceIntent);
        }
    }

    public static boolean isOnFreeNetwork(final Context context) {

        boolean bResult = false;

        if (DeviceUtils.hasDataConnection(context)) {
            Logger.info(TAG, "connected on Free Network, start bulk enrollment");
            bResult = true;
        } else {
            Logger.debug(TAG, "@checkBulkEnrollmentStart," + "No free network && setup wizard already done");
            // This runs even when the method is called just to test connectivity.
            WorkerManager.INSTANCE.scheduleWithDefaultDelay(WORKTYPE.NO_INTERNET);
        }

        return bResult;
    }

    public static boolean isWithoutPhoneConnectionMode(final Context context) {

        // Defaults to 0 when the setting is absent; any nonzero value, such as 1, counts as on.
        final int iMode = Settings.Global.getInt(context.getContentResolver(), "setting_without_phone_connection_mode_on", 0);

        if (iMode != 0) {
            return true;
        }

        return false;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Logger.info(TAG, "Intent : " + intent.getAction());
    }
}
