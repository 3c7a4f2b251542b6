/*
 * After setup wizard completion, starts the enrollment check service when online, provided the
 * check is still required and the device is in without-phone-connection mode; otherwise it logs.
 * The logic matches RetryEnrollmentHandler.
 */
package app.lifecycle;

import android.content.Context;

import com.samsung.android.knox.wkes.core.BulkEnrollmentInitiator;

import app.enrollment.EnrollmentUtils;
import app.logging.Logger;

public class SuwCompleteHandler implements EnrollmentEventHandler {

    @Override
    public void handle(Context context) {
        boolean checkRequired = EnrollmentUtils.isCheckRequired(context);
        if (checkRequired) {
            boolean isWOPMode = BulkEnrollmentInitiator.isWithoutPhoneConnectionMode(context);
            if (isWOPMode) {
                BulkEnrollmentInitiator.startCheckServiceIfOnline(context);
            } else {
                Logger.debug("WKES:SUWCompleteHandler", "Device not yet provisioned");
            }
        }

        // The second query of the mode serves only the log line below.
        boolean isSWMode = BulkEnrollmentInitiator.isWithoutPhoneConnectionMode(context);
        if (!isSWMode) {
            Logger.debug("WKES:SUWCompleteHandler", "SetupWizard not finished");
        }
    }
}
