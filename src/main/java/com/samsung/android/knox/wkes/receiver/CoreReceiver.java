/*
 * Forwards each broadcast's action to a callback injected by ReceiverComponentImpl at the start of
 * onReceive; the injection must come first, since callback is otherwise unset.
 */
package com.samsung.android.knox.wkes.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import receiver.ReceiverCallback;
import receiver.ReceiverComponentImpl;

/**
 * Receives the setup-wizard-complete and own-package-replaced actions and hands them to the
 * injected callback.
 */
public class CoreReceiver extends BroadcastReceiver {
    public ReceiverCallback callback;

    @Override
    public void onReceive(Context context, Intent intent) {
        ReceiverComponentImpl.create().injectCoreReceiver(this);
        callback.handle(context, intent.getAction());
    }
}
