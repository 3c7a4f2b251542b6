/*
 * Drives installation of MDM agents for the current enrollment session. loadSecondaryAgents copies
 * the device's secondary agents from MdmManager into a private queue. checkAndDownloadAgents
 * starts downloadSecondaryAgents, and each call of that method removes the head of the queue,
 * registers an InstallReceiver with downloadMore set to true, and installs that agent. Once the
 * queue is empty, it calls preFinalizeEnrollment, which installs the primary MDM agent with
 * downloadMore set to false. Each step needs GatewayManager to hold a profile for the session's
 * server URL, and isDownloading gates both registering the receiver and starting an install.
 */
package app.enrollment;

import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.samsung.android.knox.wkes.constants.ServerConstants;
import com.samsung.android.knox.wkes.core.Core;
import com.samsung.android.knox.wkes.models.gateway.ProfileInfo;
import com.samsung.android.knox.wkes.models.mdm.Agent;
import com.samsung.android.knox.wkes.models.mdm.Device;

import app.fentenex.context.ContextHolder;
import app.mdm.agent.MdmAgentInstaller;
import app.logging.Logger;
import receiver.InstallReceiver;
import app.transfer.MdmManager;
import app.transfer.GatewayManager;

import java.util.ArrayList;
import java.util.List;

public class DownloadAgentHelper {

    private static final String TAG = "WKES:DownloadAgentHelper";

    public static class HelperHolder {
        public static final DownloadAgentHelper instance = new DownloadAgentHelper();
    }

    /**
     * Shared by every method and replaced on each getInstance call; it is null until the first
     * call.
     */
    public static EnrollmentCallback session = null;
    /**
     * Not changed by this class. While it is true, no receiver is registered and no install is
     * started.
     */
    public static boolean isDownloading = false;
    /**
     * The queue of agents still to install. It is null until setSecondaryAgents runs, and in that
     * case downloadSecondaryAgents treats it as empty.
     */
    public List<Agent> secondaryAgents;

    public static DownloadAgentHelper getInstance(EnrollmentCallback session) {
        DownloadAgentHelper.session = session;

        return HelperHolder.instance;
    }

    public void preFinalizeEnrollment() {
        Logger.debug(TAG, "preFinalizeEnrollment, group: " + session.getServerUrl());
        ProfileInfo info = GatewayManager.getInstance().findProfileByGroup(session.getServerUrl());
        // With no profile for the server URL, nothing is installed.
        if (info == null) {
            return;
        }

        Agent mdmAgent = getMdmAgent();
        ServerConstants.SERVICE_TYPE type = session.getServiceType();

        if (mdmAgent != null) {
            //Need to receive the result of agent download and installation
            if (!isDownloading) {
                // The receiver is registered before the install starts, so a response broadcast
                // sent as soon as the install finishes can still be delivered to it.
                registerInstallReceiver(false);
            }
            Logger.debug(TAG, "Service type:" + type);
            if (!isDownloading) {
                new MdmAgentInstaller().startInstall(mdmAgent, MdmAgentInstaller.newVendorApkName());
            }

            Logger.info(TAG, "sent intent to start MDM agent download and install ");
        }
    }

    public void downloadSecondaryAgents() {
        Logger.debug(TAG, "downloadSecondaryAgents: group " + session.getServerUrl());
        ProfileInfo info = GatewayManager.getInstance().findProfileByGroup(session.getServerUrl());
        if (info == null) {
            return;
        }

        // Worked case: with two queued agents, the first call installs agent A and leaves one, the
        // second installs B, and the third finds zero and moves on to the primary agent.
        int numberOfAgents = 0;
        if (this.secondaryAgents != null) {
            numberOfAgents = this.secondaryAgents.size();
        }

        Logger.info(TAG, "number of secondary agent to download: " + numberOfAgents);
        if (numberOfAgents > 0) {
            //Need to receive the result of agent download and installation
            if (!isDownloading) {
                registerInstallReceiver(true);
            }
            Agent agent = this.secondaryAgents.remove(0);
            Logger.debug(TAG, "download and install: " + agent);

            if (!isDownloading) {
                new MdmAgentInstaller().startInstall(agent, MdmAgentInstaller.newVendorApkName());
            }
        } else {
            Logger.debug(TAG, "done with secondary agent download and install: group " + session.getServerUrl());
            preFinalizeEnrollment();
        }
    }

    public void loadSecondaryAgents() {
        Device device = MdmManager.getInstance().getDevice();
        if ((device != null) && (device.getManagement() != null)) {
            List<Agent> agents = device.getManagement().getSecondaryAgents();
            // Only a non-empty list replaces the queue; an empty list leaves any earlier queue as
            // it was.
            if (agents.size() > 0) {
                setSecondaryAgents(agents);
            }
        }
    }

    /**
     * Every call creates and registers a separate receiver for the install-response action on the
     * local broadcast bus. The callers here ignore the returned receiver.
     */
    public InstallReceiver registerInstallReceiver(boolean downloadMore) {
        Logger.debug(TAG, "registerInstallReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.samsung.android.knox.wkes.INSTALL_APP_RESPONSE");
        InstallReceiver installReceiver = new InstallReceiver(Core.getInstance(), session, downloadMore);
        LocalBroadcastManager.getInstance(ContextHolder.getAppContext()).registerReceiver(installReceiver, filter);

        return installReceiver;
    }

    public void checkAndDownloadAgents() {
        final Agent mdmAgent = getMdmAgent();
        ProfileInfo info = GatewayManager.getInstance().findProfileByGroup(session.getServerUrl());
        if (info == null || (info.getManagement() == null)) {
            return;
        }

        // Downloads proceed if there is a primary agent or if either script flag is set. With
        // scripts only and an empty queue, the path ends in preFinalizeEnrollment, which then
        // finds no agent and does nothing.
        boolean isReadyToDownload = (mdmAgent != null) ||
                (info.getManagement().getScriptAgentEnabled()) ||
                (info.getManagement().getScriptEnabled());

        if (!isReadyToDownload) {
            return;
        }

        if (!isDownloading) {
            downloadSecondaryAgents();
        }
    }

    /**
     * Returns the device's management agent only when the agent and its href exist and the href is
     * non-empty; otherwise it returns null.
     */
    public Agent getMdmAgent() {
        Agent mdmAgent = null;
        Device device = MdmManager.getInstance().getDevice();
        if (device != null && device.getManagement() != null && device.getManagement().getAgent() != null
                && device.getManagement().getAgent().getHref() != null
                && !device.getManagement().getAgent().getHref().isEmpty()) {
            mdmAgent = device.getManagement().getAgent();
        }

        return mdmAgent;
    }

    public void setSecondaryAgents(List<Agent> agents) {
        // Copies into a new list, so removals from the queue leave the caller's list unchanged.
        this.secondaryAgents = new ArrayList<Agent>();

        this.secondaryAgents.addAll(agents);
    }
}
