/*
 * Receives self-update results during bulk enrollment and decides how enrollment continues. Status
 * 10 means no update is needed: it builds an attestation result from the gateway's nonce and auk
 * and posts MSG_PROFILE_DISCOVERY with it. Status 11 only logs and waits. Any other status
 * schedules a NO_INTERNET retry and shuts Core down.
 */
package app.enrollment;

import android.content.Context;

import com.samsung.android.knox.wkes.core.Core;
import com.samsung.android.knox.wkes.enrollment.BulkEnrollmentManager;
import com.samsung.android.knox.wkes.security.SecurityUtils;
import com.samsung.android.knox.wkes.worker.WORKTYPE;

import app.selfupdate.SelfUpdateListener;
import app.logging.Logger;
import app.transfer.GatewayManager;
import app.fentenex.worker.WorkerManager;

import java.util.HashMap;

public class BulkSelfUpdateCallback extends SelfUpdateListener {
    public static String TAG = "WKES:BulkSelfUpdateManagerResponse";
    public Context context;

    /**
     * Becomes true on the first onProgress call and is never reset.
     */
    public boolean progressStarted = false;

    public BulkSelfUpdateCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onStatus(int result) {
        Logger.debug(TAG, "status:" + result);

        switch (result) {
            case 10:
                Logger.debug(TAG, "No update needed");

                HashMap<String, String> optMaps = SecurityUtils.getAttestationResult(context, GatewayManager.getInstance().getNonce(), GatewayManager.getInstance().getAuk());
                // If attestation yields null, no message is posted and the flow stops here without
                // scheduling a retry or shutting down.
                if (optMaps != null) {
                    // Trigger StateMessage as profile discovery
                    BulkEnrollmentManager.getState().postMessage(BulkEnrollmentManager.StateMessage.MSG_PROFILE_DISCOVERY, optMaps);
                }
                break;
            case 11:
                Logger.debug(TAG, "Update needed! Waiting for selfupdate...");
                break;
            default:
                Logger.debug(TAG, "self update failed");
                WorkerManager.INSTANCE.scheduleWithDefaultDelay(WORKTYPE.NO_INTERNET);
                Core.shutdown();
                break;
        }
    }

    @Override
    public void onProgress(long soFar, long total) {
        if (!progressStarted) {
            progressStarted = true;
        }
    }
}
