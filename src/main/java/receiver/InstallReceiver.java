/*
 * Handles the local broadcast that reports the outcome of an agent app install. On failure it
 * removes unused packages and asks the enrollment callback to request the profile again, passing
 * the profile's log API link when there is one. On success it either starts the secondary agent
 * downloads or records the installed package name, depending on autoRetry.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.samsung.android.knox.wkes.core.Core;
import com.samsung.android.knox.wkes.models.gateway.BulkEnrollment;
import com.samsung.android.knox.wkes.models.gateway.ProfileInfo;

import app.enrollment.DownloadAgentHelper;
import app.enrollment.EnrollmentCallback;
import app.logging.Logger;
import app.transfer.GatewayManager;
import app.fentenex.agent.AgentManager;

public class InstallReceiver extends BroadcastReceiver {
    /**
     * Fixed at construction; when true, a successful install goes on to the secondary agent
     * downloads instead of setting the profile id.
     */
    public boolean autoRetry;
    public Core core;
    public EnrollmentCallback handler;

    public InstallReceiver(Core core, EnrollmentCallback handler, boolean autoRetry) {
        this.core = core;
        this.handler = handler;
        this.autoRetry = autoRetry;
    }

    public final void handleInstallFailure(int status) {
        Logger.error("WKES:InstallReceiver", "agent download or installation failure!");
        AgentManager.getInstance().cleanUnusedPackages();
        BulkEnrollment.LogApi logApi;
        ProfileInfo info = GatewayManager.getInstance().findProfileByGroup(this.handler.getServerUrl());
        // Null when the profile, its bulk enrollment or its log API is absent; the chained
        // assignment reads the log API only once.
        String logRef = (info == null || info.getBulkEnrollment() == null || (logApi = info.getBulkEnrollment().getLogApi()) == null) ? null : logApi.getHref();
        this.handler.requestProfile(info, logRef, "agent download or installation failure", null);
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        Logger.debug("WKES:InstallReceiver", "CoreLocalReceiver:" + intent.toString());
        if (action.equals("com.samsung.android.knox.wkes.INSTALL_APP_RESPONSE")) {
            // Unregisters before reading the result, so this instance handles only the first
            // INSTALL_APP_RESPONSE it receives.
            LocalBroadcastManager.getInstance(this.core).unregisterReceiver(this);
            // A missing status extra reads as 0 and counts as success.
            int status = intent.getIntExtra("status", 0);
            if (status != 0) {
                Logger.error("WKES:InstallReceiver", "agent download or installation failure!");
                handleInstallFailure(status);
                return;
            }
            String packageName = intent.getStringExtra("packageName");
            Logger.debug("WKES:InstallReceiver", "packageName: " + packageName);
            if (this.autoRetry) {
                DownloadAgentHelper.getInstance(this.handler).downloadSecondaryAgents();
            } else {
                // Without autoRetry, the package name from the broadcast is stored as the profile
                // id.
                this.handler.setProfileId(packageName);
            }
        }
    }
}
