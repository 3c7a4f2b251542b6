/*
 * Runs after boot. A leftover pre-update ETag is logged as a self-update error and cleared. Then,
 * if the enrollment check is still required and the device is in without-phone-connection mode,
 * the check service is started when online. If no check is required, the boot receiver is
 * disabled, so later boots skip this handler.
 */
package app.lifecycle;

import android.content.Context;
import android.util.Log;

import com.samsung.android.knox.wkes.core.BulkEnrollmentInitiator;
import com.samsung.android.knox.wkes.receiver.BootCompletedReceiver;

import app.enrollment.EnrollmentUtils;
import app.selfupdate.SilentSelfUpdateManager;

public class BootCompleteHandler implements EnrollmentEventHandler {

    @Override
    public void handle(Context context) {
        Log.d("WKES:BootCompleteHandler", "BootCompleteHandler");
        Log.d("WKES:BootCompleteHandler", "check PreETag ");
        String preETag = SilentSelfUpdateManager.readPreETag(context);
        if (preETag != null && !preETag.isEmpty()) {
            Log.d("WKES:BootCompleteHandler", "PreETag Present : Error in SelfUpdate");
            // The value is cleared with an empty string rather than removed; the non-empty test
            // above treats an empty string the same as absent.
            SilentSelfUpdateManager.setPreETagValue(context, "");
        }
        boolean checkRequired = EnrollmentUtils.isCheckRequired(context);
        if (checkRequired) {
            boolean isWOPMode = BulkEnrollmentInitiator.isWithoutPhoneConnectionMode(context);
            if (isWOPMode) {
                BulkEnrollmentInitiator.startCheckServiceIfOnline(context);
            }
        } else {
            Log.d("WKES:BootCompleteHandler", "Disable Boot Completed receiver");
            BootCompletedReceiver.setEnabled(context, false);
        }
    }
}
