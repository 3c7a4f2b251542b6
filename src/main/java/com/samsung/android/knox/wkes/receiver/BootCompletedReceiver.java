/*
 * Forwards each received broadcast's action to a callback that ReceiverComponentImpl injects on
 * every receipt, and lets other code switch this receiver on or off through DeviceUtils.
 */
package com.samsung.android.knox.wkes.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.logging.DeviceUtils;
import receiver.ReceiverCallback;
import receiver.ReceiverComponentImpl;

/**
 * Receives boot completed and hands it to the injected callback.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    public ReceiverCallback callback;

    public static void setEnabled(Context context, boolean enabled) {
        DeviceUtils.setComponentEnabled(context, enabled, BootCompletedReceiver.class);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Injection must precede the next line, since callback is only set here.
        ReceiverComponentImpl.create().injectBootCompletedReceiver(this);
        callback.handle(context, intent.getAction());
    }
}
