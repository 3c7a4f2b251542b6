/*
 * Builds the callback the receivers use to turn an action string into a lifecycle handler and run
 * it synchronously with the given context.
 */
package com.samsung.android.knox.wkes.receiver;

import android.content.Context;
import android.content.Intent;

import app.lifecycle.BootCompleteHandler;
import app.lifecycle.EnrollmentEventHandler;
import app.lifecycle.RetryEnrollmentHandler;
import app.lifecycle.SelfUpdateHandler;
import app.lifecycle.SuwCompleteHandler;
import app.logging.Logger;
import receiver.ReceiverCallback;

/**
 * Provides the callback that hands each received action to its lifecycle handler.
 */
public class ReceiverService {
    public static final String ACTION_SETUP_WIZARD_COMPLETE = "com.samsung.android.knox.wkes.SETUP_WIZARD_COMPLETE";
    /**
     * Unlike the setup-wizard action this string has no package prefix, so it matches only an
     * intent whose action is exactly this text.
     */
    public static final String ACTION_RETRY_ENROLLMENT = "ACTION_RETRY_ENROLLMENT";

    public ReceiverCallback getCallback() {
        return new ReceiverCallback() {
            @Override
            public void handle(Context context, String action) {
                Logger.info("WKES:ReceiverService", "action : " + action);
                // One matching branch creates a fresh handler per broadcast; the constant is
                // always the receiver of equals, so a null action falls through every branch.
                EnrollmentEventHandler handler = null;
                if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                    handler = new BootCompleteHandler();
                } else if (ACTION_SETUP_WIZARD_COMPLETE.equals(action)) {
                    handler = new SuwCompleteHandler();
                } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
                    handler = new SelfUpdateHandler();
                } else if (ACTION_RETRY_ENROLLMENT.equals(action)) {
                    handler = new RetryEnrollmentHandler();
                }
                // Any action not listed, such as an unrelated broadcast, is only logged and
                // nothing runs.
                if (handler != null) {
                    handler.handle(context);
                }
            }
        };
    }
}
