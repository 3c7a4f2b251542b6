/*
 * Handles completion of a self-update. It restores the ETag from the saved pre-update value and
 * deletes the update file. If an update happened, it re-stores the "umc-cdn" URL and restarts bulk
 * enrollment when bulk processing was marked as in progress.
 */
package app.lifecycle;

import android.content.Context;

import com.samsung.android.knox.wkes.core.BulkEnrollmentInitiator;

import app.enrollment.EnrollmentUtils;
import app.selfupdate.SilentSelfUpdateManager;
import app.logging.DeviceUtils;
import app.logging.Logger;
import app.transfer.GslbManager;

public class SelfUpdateHandler implements EnrollmentEventHandler {

    @Override
    public void handle(Context context) {
        // The left operand always runs, so the ETag restore happens in every case. Because | does
        // not short-circuit, isChinaCountry is evaluated too, and a true from it alone marks the
        // update as done.
        boolean selfUpdated = SilentSelfUpdateManager.restoreETagFromPreETag(context.getApplicationContext()) | DeviceUtils.isChinaCountry();
        SilentSelfUpdateManager.deleteSelfUpdateFile(context);
        Logger.debug("WKES:SelfUpdateHandler", "selfUpdated : " + selfUpdated);
        if (selfUpdated) {
            final String umcUpdateUrl = GslbManager.getStoredUrl(context, "umc-cdn");
            Logger.debug("WKES:SelfUpdateHandler", "umcUpdateUrl : " + umcUpdateUrl);
            // Writes back, under the same key, the value that was just read.
            GslbManager.storeUrl("umc-cdn", umcUpdateUrl, context);
            Logger.debug("WKES:SelfUpdateHandler", "check if bulk enrollment has to start if self-update is done");
            if (EnrollmentUtils.isBulkProcessing(context)) {
                Logger.debug("WKES:SelfUpdateHandler", "start bulk enrollment because it was in progress");
                BulkEnrollmentInitiator.startCheckServiceIfOnline(context);
            }
        }
    }
}
