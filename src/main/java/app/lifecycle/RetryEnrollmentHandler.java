/*
 * Retries the enrollment check. When the stored flag says a check is still required and the device
 * is in without-phone-connection mode, it starts the check service if online; otherwise it only
 * logs.
 */
package app.lifecycle;

import android.content.Context;

import com.samsung.android.knox.wkes.core.BulkEnrollmentInitiator;

import app.enrollment.EnrollmentUtils;
import app.logging.Logger;

public final class RetryEnrollmentHandler implements EnrollmentEventHandler {

    public final String tag = "WKES:RetryEnrollmentHandler";

    @Override
    public void handle(Context context) {
        boolean checkRequired = EnrollmentUtils.isCheckRequired(context);
        if (checkRequired) {
            boolean isWOPMode = BulkEnrollmentInitiator.isWithoutPhoneConnectionMode(context);
            if (isWOPMode) {
                BulkEnrollmentInitiator.startCheckServiceIfOnline(context);
            } else {
                Logger.debug(tag, "Device not yet provisioned");
            }
        }

        // Queries the same mode a second time only to log that the setup wizard has not finished;
        // it triggers nothing.
        boolean isSWMode = BulkEnrollmentInitiator.isWithoutPhoneConnectionMode(context);
        if (!isSWMode) {
            Logger.debug(tag, "SetupWizard not finished");
        }
    }
}
