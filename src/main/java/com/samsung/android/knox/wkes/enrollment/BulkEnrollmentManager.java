/*
 * Runs a bulk device enrollment as a two-state machine whose messages are handled on one
 * background handler thread. The constructor stores the core and itself in static fields, creates
 * the network callback object and, unless initialization is skipped, starts the handler thread and
 * parses the credentials. Callers queue messages with dispatchMessage, and whichever state is
 * current when each message runs handles it. STATE_ENROLLMENT walks through authorization, profile
 * discovery, the enrollment request and agent download, and several failure paths move back to
 * STATE_IDLE, whose entry clears the session and shuts the core down. All session data sits in
 * static fields shared by the states, the callback methods and the network helper.
 */
package com.samsung.android.knox.wkes.enrollment;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.work.impl.background.systemalarm.RescheduleReceiver;

import com.samsung.android.knox.wkes.constants.ServerConstants.AUTH_SCHEME;
import com.samsung.android.knox.wkes.constants.ServerConstants.SERVICE_TYPE;
import com.samsung.android.knox.wkes.core.BulkEnrollmentInitiator;
import com.samsung.android.knox.wkes.core.Core;
import com.samsung.android.knox.wkes.models.gateway.ProfileInfo;
import com.samsung.android.knox.wkes.models.mdm.Device;
import com.samsung.android.knox.wkes.security.CloudMDMSecurity;
import com.samsung.android.knox.wkes.utilities.GuardService;

import app.enrollment.BulkEnrollmentAuthorizer;
import app.enrollment.BulkEnrollmentNetwork;
import app.enrollment.DownloadAgentHelper;
import app.enrollment.EnrollmentCallback;
import app.enrollment.EnrollmentUtils;
import app.logging.DeviceUtils;
import app.logging.Logger;
import app.transfer.MdmManager;
import app.transfer.GatewayManager;
import app.transfer.GslbManager;
import app.fentenex.worker.WorkerManager;
import profile.ProfileManager;

import java.util.HashMap;
import java.util.List;

/**
 * Also acts as the EnrollmentCallback handed to BulkEnrollmentNetwork, so its callback methods
 * read and write the same static session fields the states use.
 */
public class BulkEnrollmentManager implements EnrollmentCallback {

    /**
     * Set by the constructor and cleared by STATE_IDLE's onEnter through setCore(null).
     */
    public static Core core = null;
    /**
     * Starts at STATE_IDLE and is written only by changeState and setState.
     */
    public static State state = State.STATE_IDLE;
    /**
     * Created in initialize on a background thread and removed and nulled by clearSession, so
     * initialize must have run before any message is dispatched.
     */
    public static Handler handler;

    public static CloudMDMSecurity cloudMdmSecurity = null;

    public static ProfileManager profileSelector = null;

    public static String groupName;
    public static AUTH_SCHEME authScheme;
    public static SERVICE_TYPE serviceType = SERVICE_TYPE.UNKNOWN;
    public static SERVICE_TYPE defaultServiceType = SERVICE_TYPE.UNKNOWN;
    /**
     * Holds the text "true" or "false", produced by String.valueOf in processProfileInfo.
     */
    public static String skipSetupWizardFlag = "false";
    public static String failureReason = null;
    public static String deviceOwnerType = "DO";
    public static String profileOwnerType = "PO";

    /**
     * Set to true by requestProfile when it posts a failure result, and reset to false by
     * initialize and clearSession.
     */
    public static boolean bulkCancelled = false;
    /**
     * Set to true only by setProfileId after it posts a success result, and reported by
     * isEnrolled.
     */
    public static boolean mdmAgentInstalled = false;
    public static String profileId;
    public static BulkEnrollmentManager instance = null;
    public static BulkEnrollmentNetwork enrollmentInitiator = null;
    public static String credentialToken = null;
    public static String password;
    /**
     * Built only when the credential string splits into exactly two parts, and passed as the data
     * argument of sendEnrollmentRequest from processProfileInfo.
     */
    public static HashMap<String, String> credentials;
    public static String username;
    /**
     * When true, the constructor skips initialize, changeState swaps the state without running
     * onExit or onEnter, and profile discovery keeps the existing profile selector instead of
     * building a new one.
     */
    public static boolean skipInitialization = false;

    /**
     * Core and instance are stored before the network object is created and before initialize
     * runs, because initialize reads the static core to get a content resolver.
     */
    public BulkEnrollmentManager(Core core, String credentialString, Object data) {
        Logger.debug(TAG, "BulkEnrollment()");
        BulkEnrollmentManager.core = core;

        BulkEnrollmentManager.instance = this;

        // This object is later registered as a listener on the authorizer, the gateway and the MDM
        // manager, and removed again as each reply arrives.
        enrollmentInitiator = BulkEnrollmentNetwork.init(core, this);

        if(!skipInitialization)
            initialize(credentialString);
    }

    /**
     * Messages queued on the handler; each state maps them in processMessage, and any it does not
     * list reaches that state's default branch.
     */
    public enum StateMessage {
        MSG_BULK_ENROLLMENT_LAUNCH,
        MSG_BULK_DOWNLOAD_CUSTOMIZATION_DATA,
        MSG_PROFILE_DISCOVERY_RESPONSE,
        MSG_USER_APPROVAL_RESULT,
        MSG_CREDS_ENTERED,
        MSG_ENROLLMENT_RESPONSE,
        MSG_USER_CANCELLED,
        MSG_NETWORK_ERROR,
        MSG_EULA_RESULT,
        MSG_SELF_UPDATE_DONE,
        MSG_PROFILE_DISCOVERY,
        MSG_SHOW_NOTIFICATION,
        MSG_BULK_ENROLL_AUTHORIZE,
        MSG_FINALIZE_ENROLLMENT,
        MSG_AGENT_DOWNLOAD
    }

    public static Handler getHandler() {
        return handler;
    }

    public static BulkEnrollmentNetwork getEnrollmentInitiator() {
        return enrollmentInitiator;
    }

    public static String getCredentialToken() {
        return credentialToken;
    }

    private static final String TAG = "WKES:BulkEnrollmentManager";

    public static BulkEnrollmentManager getInstance() {
        return BulkEnrollmentManager.instance;
    }

    public static CloudMDMSecurity getCloudMdmSecurity() {
        return cloudMdmSecurity;
    }

    public static boolean isSkipInitialization() {
        return skipInitialization;
    }

    /**
     * Changes state at once on the caller's thread, unlike dispatchMessage, which queues work on
     * the handler thread.
     */
    public static void moveToState(Object data, State nextState) {
        State.transition(data, nextState);
    }

    public enum State {
        STATE_IDLE {
            @Override
            public void onEnter(Object data) {
                Logger.info(TAG, "In STATE_IDLE");
                // The session is reset before the core is cleared because clearSession passes the
                // static core to clear cache files.
                resetEnrollment();
                BulkEnrollmentManager.setCore(null);
                Core.shutdown();
            }

            @Override
            public void processMessage(StateMessage message, Object data){
                Logger.info(TAG, "processMessage In STATE_IDLE: " + message.toString());
                switch (message) {
                    case MSG_BULK_ENROLLMENT_LAUNCH:
                        // Entering STATE_ENROLLMENT starts the authorization check.
                        transition(data, STATE_ENROLLMENT);
                        break;
                    case MSG_SHOW_NOTIFICATION:
                        showNotification(data);
                        break;
                    default:
                        Logger.warn(TAG, "Unhandled message in state, STATE_IDLE, Message: " + message.toString());
                        // After STATE_IDLE has been entered the core is already null, so a stray
                        // message here only logs a warning.
                        if (BulkEnrollmentManager.getCore() != null)
                            Core.shutdown();
                        break;
                }
            }
        },

        STATE_ENROLLMENT {

            // The network object is added as an authorizer listener before the check starts, so
            // the listener is already in place when the check reports back.
            public void onEnter(Object data) {
                Logger.info(TAG, "In STATE_ENROLLMENT");
                GuardService.startGuard(BulkEnrollmentManager.getCore());
                GslbManager.clearCache(BulkEnrollmentManager.getCore());
                BulkEnrollmentAuthorizer.getInstance().addListener(BulkEnrollmentManager.getEnrollmentInitiator());
                BulkEnrollmentAuthorizer.getInstance().checkBulkEnrollmentAuthorization(BulkEnrollmentManager.getCore());
            }

            // Clears the bulk-processing flag. When no further check is required, it cancels the
            // server-unreachable job and disables RescheduleReceiver. The data is returned
            // unchanged so it reaches the next state's onEnter.
            public Object onExit(Object old) {
                Logger.debug(TAG, "exiting STATE_ENROLLMENT");
                EnrollmentUtils.setBulkProcessing(BulkEnrollmentManager.getCore(), false);
                if(!EnrollmentUtils.isCheckRequired(BulkEnrollmentManager.getCore())){
                    WorkerManager.INSTANCE.cancelServerUnreachableSchedule();
                    DeviceUtils.setComponentEnabled(BulkEnrollmentManager.getCore(),
                            false, RescheduleReceiver.class);
                }
                return old;
            }

            @Override
            public void processMessage(StateMessage message, Object data){
                Logger.info(TAG, "processMessage In STATE_ENROLLMENT: " + message.toString());
                switch (message) {
                    case MSG_PROFILE_DISCOVERY:
                        GatewayManager.getInstance().addListener(BulkEnrollmentManager.getEnrollmentInitiator());
                        sendProfileDiscoveryRequest(data);
                        break;

                    case MSG_BULK_ENROLL_AUTHORIZE:
                        if(BulkEnrollmentAuthorizer.getInstance().isDeviceAllowed()) {
                            Logger.debug(TAG, "Device Authorized proceeding bulk enrollment");
                            GatewayManager.getInstance().addListener(BulkEnrollmentManager.getEnrollmentInitiator());
                            sendProfileDiscoveryRequest(data);
                        } else {
                            Logger.debug(TAG, "Device Not Authorized skipping bulk enrollment");
                            // Marking the check done before going idle records that this device
                            // was checked and refused.
                            EnrollmentUtils.setCheckDone(BulkEnrollmentManager.getCore(), true);
                            transition(null, STATE_IDLE);
                        }
                        break;

                    case MSG_PROFILE_DISCOVERY_RESPONSE:
                        // The gateway listener is removed before the response is processed, so
                        // this lookup stops reporting to the network object.
                        GatewayManager.getInstance().removeListener(BulkEnrollmentManager.getEnrollmentInitiator());
                        processProfileDiscoveryResponse();
                        break;

                    case MSG_USER_APPROVAL_RESULT:
                        processUserApprovalResult(data);
                        break;

                    case MSG_CREDS_ENTERED:
                        // This MDM listener stays registered until MSG_ENROLLMENT_RESPONSE or
                        // MSG_NETWORK_ERROR removes it.
                        MdmManager.getInstance().addListener(BulkEnrollmentManager.getEnrollmentInitiator());
                        sendEnrollmentRequest(data);
                        break;

                    case MSG_ENROLLMENT_RESPONSE:
                        MdmManager.getInstance().removeListener(BulkEnrollmentManager.getEnrollmentInitiator());
                        checkDeviceManagement();
                        break;

                    case MSG_EULA_RESULT:
                        onEulaResult(data);
                        break;

                    case MSG_NETWORK_ERROR:
                        // Both listeners are dropped. onNetworkError has an empty body, so the
                        // machine stays in STATE_ENROLLMENT.
                        GatewayManager.getInstance().removeListener(BulkEnrollmentManager.getEnrollmentInitiator());
                        MdmManager.getInstance().removeListener(BulkEnrollmentManager.getEnrollmentInitiator());
                        onNetworkError(data);
                        break;

                    case MSG_FINALIZE_ENROLLMENT:
                        // Passes the credential token as the id to the setProfileId callback,
                        // which posts the success result.
                        getInstance().setProfileId(getCredentialToken());
                        break;

                    case MSG_USER_CANCELLED:
                        GatewayManager.getInstance().removeListener(BulkEnrollmentManager.getEnrollmentInitiator());
                        // Going idle here resets the whole session through STATE_IDLE's onEnter.
                        transition(data, STATE_IDLE);
                        break;

                    case MSG_SHOW_NOTIFICATION:
                        showNotification(data);
                        break;

                    case MSG_AGENT_DOWNLOAD:
                        startAgentDownload();
                        break;

                    default:
                        Logger.warn(TAG, "Unhandled message in state, STATE_ENROLLMENT, Message: " + message.toString());
                        // Shuts the core down but leaves the current state as it is.
                        Core.shutdown();
                        break;
                }
            }

            public void startAgentDownload() {
                // The secondary agent list is loaded before the check-and-download step that runs
                // next.
                DownloadAgentHelper.getInstance(getActiveInstance()).loadSecondaryAgents();
                DownloadAgentHelper.getInstance(getActiveInstance()).checkAndDownloadAgents();
            }

            // With no device, it returns without a state change and enrollment stays in progress.
            // A device with BYOD enabled goes idle. Any other device gets a queued
            // MSG_AGENT_DOWNLOAD, which runs after the current message finishes and not inside it.
            public void checkDeviceManagement() {
                if(MdmManager.getInstance().getDevice() == null) {
                    Logger.warn(TAG, "Invaild auth cred dialog shown");
                    return;
                }
                Device device = MdmManager.getInstance().getDevice();
                if(device != null && device.getManagement() != null &&
                        device.getManagement().getByodEnabled()) {
                    transition(null, STATE_IDLE);
                } else {
                        postMessage
                                (StateMessage.MSG_AGENT_DOWNLOAD, null);
                }
            }

            public void onEulaResult(Object data) {}

            public void onNetworkError(Object data) {}

            // A null list and an empty list are treated alike: the check is marked done and the
            // state goes idle. Otherwise the profile manager filters the list and the first valid
            // profile is always chosen, so with three valid profiles idx is 0. If none pass
            // validation, idx is -1 and the state goes idle.
            public void processProfileDiscoveryResponse() {
                Logger.info(TAG, "@processProfileDiscoveryResponse");
                List<ProfileInfo> profileList = GatewayManager.getInstance().getProfileContainer().getElements();
                if((profileList != null ? profileList.size() : 0) > 0){
                    // In skip-initialization mode the selector set earlier is reused instead of
                    // being rebuilt from the new list.
                    if(!isSkipInitialization()) {
                        setProfileSelector(new ProfileManager(profileList));
                    }
                    List<ProfileInfo> validProfiles = getProfileSelector().getProfiles();
                    int idx;
                    if(validProfiles != null && validProfiles.size() != 0) {
                        idx = 0;
                        Logger.debug(TAG, "Index to enroll : " + idx);
                    } else {
                        idx = -1;
                        Logger.debug(TAG, "Empty profile list once after validation");
                    }

                    if(idx == -1) {
                        Logger.debug(TAG, "Nothing to enroll");

                        EnrollmentUtils.setCheckDone(BulkEnrollmentManager.getCore(), true);
                        transition(null, STATE_IDLE);
                    } else {
                        processProfileInfo(validProfiles.get(idx));
                    }
                }
                else {
                    Logger.error(TAG, "THIS SHOULD NEVER HAPPEN. - reset EFS");
                    EnrollmentUtils.setCheckDone(BulkEnrollmentManager.getCore(), true);
                    transition(null, STATE_IDLE);
                }
            }

            // A null profile returns silently and leaves the state unchanged. Otherwise the server
            // retry schedule is replaced with a randomly timed one and the check is marked not
            // done. The profile's group, id, scheme, service type and skip-wizard flag are then
            // copied into the static fields before the request is sent, because
            // sendEnrollmentRequest reads the group name and scheme back from those fields.
            public void processProfileInfo(ProfileInfo selectedProfile) {
                Logger.info(TAG, "@processProfileInfo");
                if(selectedProfile == null)
                    return;

                WorkerManager.INSTANCE.cancelServerUnreachableSchedule();
                WorkerManager.INSTANCE.scheduleServerRetryRandomly();
                EnrollmentUtils.setCheckDone(BulkEnrollmentManager.getCore(), false);
                setGroupName(selectedProfile.getGroupName());
                updateProfileId(selectedProfile.getId());
                setAuthScheme(selectedProfile.getAuthentication().getScheme());
                setServiceType(SERVICE_TYPE.myValue(
                        selectedProfile.getBulkEnrollment().getServiceType()));
                checkDeviceOwner(selectedProfile.getBulkEnrollment().isDeviceOwner());
                // A profile whose isSkipSetupWizard is true stores the text "true".
                setSkipSetupWizardFlag(String.valueOf(selectedProfile.
                        getBulkEnrollment().isSkipSetupWizard()));
                MdmManager.getInstance().addListener(BulkEnrollmentManager.getEnrollmentInitiator());
                sendEnrollmentRequest(BulkEnrollmentManager.getCredentials());
            }

            public void processUserApprovalResult(Object data) {
                Logger.info(TAG, "@processUserApprovalResult");
            }

            // The data argument is not read; credentials come from the static fields. authScheme
            // must already be set, since equals is called on it. The profile is looked up again by
            // group name, and if none is found nothing is sent.
            public void sendEnrollmentRequest(Object data) {
                String url;
                ProfileInfo profileInfo = GatewayManager.getInstance().findProfileByGroup(BulkEnrollmentManager.getGroupName());
                if(BulkEnrollmentManager.getAuthScheme().equals(AUTH_SCHEME.NO_AUTH)
                        || BulkEnrollmentManager.getAuthScheme().equals(AUTH_SCHEME.PROXY)) {
                    // Schemes that need no user secret send an empty password instead of whatever
                    // was parsed from the credential string.
                    setPassword("");
                }
                if (profileInfo != null) {
                    url = profileInfo.getMdmUrl();
                    // Use the Proxy service URL when Auth_Scheme is PROXY
                    if (AUTH_SCHEME.PROXY.equals(BulkEnrollmentManager.getAuthScheme()) ) {
                        url = profileInfo.getProxyServiceUrl();
                    }
                    // A null or empty URL, whether the MDM URL or the proxy URL, sends no request
                    // and leaves the state as it is.
                    if (!TextUtils.isEmpty(url)) {
                        MdmManager.getInstance().setBaseUrl(url);
                        Logger.trace(TAG, "sendEnrollmentRequest:  " + BulkEnrollmentManager.getUsername());
                        MdmManager.getInstance().enrollDevice(profileInfo, BulkEnrollmentManager.getCore(), BulkEnrollmentManager.getUsername(), BulkEnrollmentManager.getPassword(), true);
                    } else {
                        Logger.debug(TAG, "sendEnrollmentRequest: URL is null");
                    }
                }
            }

            // Reinitializes the security component before each lookup. If the lookup returns
            // false, the gateway listener is removed, the check is marked done and the state goes
            // idle. If it returns true, the state waits for MSG_PROFILE_DISCOVERY_RESPONSE.
            public void sendProfileDiscoveryRequest(Object data){

                BulkEnrollmentManager.getCloudMdmSecurity().initialize();
                Logger.trace(TAG, "sendProfileDiscoveryRequest: " + data);
                if (!GatewayManager.getInstance().lookupWithAttestation(BulkEnrollmentManager.getCore(), data)) {
                    Logger.debug(TAG, "have value is null or Profile Lookup failed in the core, so skip the Bulk");
                    GatewayManager.getInstance().removeListener(BulkEnrollmentManager.getEnrollmentInitiator());
                    EnrollmentUtils.setCheckDone(BulkEnrollmentManager.getCore(), true);
                    transition(null, STATE_IDLE);
                }
            }
        };

        public static void transition(Object data, State nextState) {
            changeState(data, nextState);
        }

        public static void showNotification(Object data) {
            processNotification(data);
        }

        /**
         * Static synchronized, so transitions lock the State class. The old state's onExit result
         * becomes the new state's onEnter argument, and any transition, even to the same state,
         * runs both hooks.
         */
        public static synchronized void changeState(Object data, State nextState) {
            Logger.debug(TAG, "Old State : " + getCurrentState());
            Logger.debug(TAG, "New State : " + nextState);
            if (isSkipInitialization()) {
                state = nextState;
            } else {
                data = getCurrentState().onExit(data);
                state = nextState;
                getCurrentState().onEnter(data);
            }
        }

        /**
         * Default hooks that do nothing, for states that do not override them.
         */
        public void onEnter(Object data) {}

        public Object onExit(Object data) { return data; }

        public abstract void processMessage(StateMessage message, Object data);

        public static void processNotification(Object data) {}

        /**
         * The runnable looks up the current state when it runs, so a message is handled by
         * whatever state is active then, not by the state that posted it.
         */
        public void postMessage(StateMessage message, Object data) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    getCurrentState().processMessage(message, data);
                }
            });
        }
    }

    /**
     * Only the looper of the new background thread is kept, inside the handler. The credential
     * string is parsed into the static username, password and map, and the cancelled flag is reset
     * for the new run.
     */
    public final void initialize(String credentialString){
        cloudMdmSecurity = CloudMDMSecurity.getInstance();
        cloudMdmSecurity.initialize();

        HandlerThread thread = new HandlerThread("BulkHandler", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        BulkEnrollmentManager.handler = new Handler(thread.getLooper());

        if(credentialString != null) {
            // Only the first colon separates the parts that are kept. For example, "user:pw" sets
            // username "user", password "pw" and builds a credentials map. "user" sets only the
            // username. "a:b:c" sets username "a" and builds no map, so a password that contains a
            // colon gives no credentials.
            String[] tokens = credentialString.split(":");
            BulkEnrollmentManager.username = tokens[0];
            if (tokens.length == 2) {
                BulkEnrollmentManager.credentials = new HashMap<>();
                BulkEnrollmentManager.credentials.put("username", tokens[0]);
                BulkEnrollmentManager.credentials.put("password", tokens[1]);
                BulkEnrollmentManager.password = tokens[1];
            }
        }

        BulkEnrollmentInitiator.isWithoutPhoneConnectionMode(core);

        // Remember whether the user agreed to Samsung error logging
        final String ERROR_LOG = "samsung_errorlog_agree";
        // The value defaults to 0 when the setting is absent, and only exactly 1 counts as
        // agreement, so a stored 2 gives false.
        int agreed = Settings.System.getInt(core.getContentResolver(), ERROR_LOG, 0);
        EnrollmentUtils.errorLogAgreed = agreed == 1;
        bulkCancelled = false;
    }

    public static boolean isBulkCancelled() {
        return bulkCancelled;
    }

    /**
     * Returns right away; the message is handled later on the handler thread.
     */
    public static void dispatchMessage(StateMessage message, Object data) {
        getCurrentState().postMessage(message, data);
    }

    public static State getState() {
        return state;
    }

    public static void setBulkCancelled(boolean bulkCancelled) {
        BulkEnrollmentManager.bulkCancelled = bulkCancelled;
    }

    public static void resetEnrollment() {
        clearSession();
    }

    /**
     * Pending callbacks and messages are removed before the handler is dropped, so nothing queued
     * runs after the reset. The handler must be non-null when this is called. Core, profile
     * selector, service type, profile id and state are left untouched, and core must still be set
     * for the cache-file clearing at the end.
     */
    public static void clearSession() {
        username = null;
        groupName=null;
        authScheme=null;
        password=null;
        credentials = null;
        handler.removeCallbacksAndMessages(null);
        handler = null;
        cloudMdmSecurity=null;
        instance = null;
        bulkCancelled=false;
        mdmAgentInstalled = false;
        DeviceUtils.clearCacheFiles(core);
    }

    public static ProfileManager getProfileSelector() {
        return profileSelector;
    }

    public static ProfileManager setProfileSelector(ProfileManager profileSelector) {
        BulkEnrollmentManager.profileSelector = profileSelector;
        return profileSelector;
    }

    public static String getGroupName() {
        return groupName;
    }

    public static String setGroupName(String groupName) {
        BulkEnrollmentManager.groupName = groupName;
        return groupName;
    }

    /**
     * Writes the static profile id. This is separate from the setProfileId callback, which reports
     * the result instead of storing it.
     */
    public static String updateProfileId(String profileId) {
        BulkEnrollmentManager.profileId = profileId;
        return profileId;
    }

    public static AUTH_SCHEME getAuthScheme() {
        return authScheme;
    }

    public static AUTH_SCHEME setAuthScheme(AUTH_SCHEME authScheme) {
        BulkEnrollmentManager.authScheme = authScheme;
        return authScheme;
    }

    public static SERVICE_TYPE setServiceType(SERVICE_TYPE serviceType) {
        return BulkEnrollmentManager.serviceType = serviceType;
    }

    public static boolean checkDeviceOwner(boolean isDeviceOwner) {
        return isDeviceOwner;
    }

    public static String setSkipSetupWizardFlag(String skipSetupWizardFlag) {
        return BulkEnrollmentManager.skipSetupWizardFlag = skipSetupWizardFlag;
    }

    /**
     * Returns the raw map built by initialize, or null when the credential string did not split
     * into exactly two parts.
     */
    public static HashMap getCredentials() {
        return credentials;
    }

    public static BulkEnrollmentManager getActiveInstance() {
        return BulkEnrollmentManager.instance;
    }



    public static String getPassword() {
        return password;
    }

    public static String setPassword(String password) {
        BulkEnrollmentManager.password = password;
        return password;
    }

    public static String getUsername() {
        return username;
    }


    public static Core getCore() {
        return core;
    }

    public static State getCurrentState() {
        return state;
    }

    /**
     * Sets the state directly, without running onExit or onEnter.
     */
    public static State setState(State state) {
        BulkEnrollmentManager.state = state;
        return state;
    }

    public static Core setCore(Core core) {
        BulkEnrollmentManager.core = core;
        return core;
    }

    // Implementation logic of EnrollmentCallback methods for bulk enrollment manager
    @Override
    public void requestProfile(ProfileInfo selectedProfile, String url, String restType, Bundle headers) {
        // Runs only with a data connection and a non-null profile. It marks the run as cancelled,
        // registers the network object to receive the gateway's reply, and posts an "enroll_fail"
        // result with the given URL, REST type and the stored failure reason.
        if (DeviceUtils.checkDataConnection(core) && selectedProfile != null) {
            setBulkCancelled(true);
            GatewayManager.getInstance().addListener(enrollmentInitiator);
            GatewayManager.getInstance().postBulkResult(core, url, false, "enroll_fail", restType,
                    failureReason);
        }
    }

    @Override
    public String getServerUrl() {
        return groupName;
    }

    @Override
    public SERVICE_TYPE getServiceType() {
        return serviceType;
    }

    @Override
    public String getProfileName() {
        return failureReason;
    }

    @Override
    public boolean isEnrolled() {
        // True only after setProfileId has posted a success result in this session.
        return mdmAgentInstalled;
    }

    @Override
    public void setEnrolledState(Boolean isEnrolled) {
        isEnrolled.booleanValue();
    }

    /**
     * Does not store the id it receives. It finds the profile by the stored group name and, only
     * when a data connection exists and the profile is found, marks the agent installed and posts
     * a success result to the log API link of the profile's bulk enrollment. Otherwise nothing is
     * posted and the flag stays false.
     */
    @Override
    public void setProfileId(String profileId) {
        Logger.debug(TAG, "@handleMdmAgentInstallStatus - packageName = " + profileId);
        ProfileInfo info = GatewayManager.getInstance().findProfileByGroup(BulkEnrollmentManager.getGroupName());
        if(DeviceUtils.checkDataConnection(core) && info != null ) {
            mdmAgentInstalled = true;
            GatewayManager.getInstance().addListener(BulkEnrollmentManager.getEnrollmentInitiator());
            GatewayManager.getInstance().postBulkResult(core, info.
                    getBulkEnrollment().getLogApi().getHref(), true, null, null, failureReason);
        }
    }

}
