/*
 * Receives the results of bulk-enrollment network operations and turns each one into a
 * state-machine message or a terminal action. init stores the context and session in static fields
 * that every method reads, and returns the single holder instance, so init must run before any
 * callback arrives. onSuccess maps most operations to a StateMessage for BulkEnrollmentManager;
 * segment lookups instead chain into a segment-config request, and bulk-result reports end the
 * session. onFailure shuts Core down, schedules a retry through WorkerManager, reports the failure
 * to the server, or forwards the error as MSG_NETWORK_ERROR. The cleanup paths unregister this
 * observer from GatewayManager and return the state machine to STATE_IDLE.
 */
package app.enrollment;

import android.content.Context;
import android.os.Message;

import com.samsung.android.knox.wkes.constants.ServerConstants;
import com.samsung.android.knox.wkes.core.Core;
import com.samsung.android.knox.wkes.enrollment.BulkEnrollmentManager;
import com.samsung.android.knox.wkes.models.gateway.BulkEnrollment;
import com.samsung.android.knox.wkes.models.gateway.ProfileInfo;
import com.samsung.android.knox.wkes.server.NetworkOperation;
import com.samsung.android.knox.wkes.utilities.GuardService;
import com.samsung.android.knox.wkes.worker.WORKTYPE;

import app.fentenex.context.ContextHolder;
import app.selfupdate.SilentSelfUpdateManager;
import app.logging.DeviceUtils;
import app.logging.Logger;
import app.transfer.GatewayManager;
import app.transfer.GslbManager;
import app.transfer.NetworkObserver;
import app.fentenex.worker.WorkerManager;

public class BulkEnrollmentNetwork implements NetworkObserver {

    private static final String TAG = "WKES:BulkEnrollmentNetwork";

    /**
     * The instance is created when this holder class is first initialized, which happens on the
     * first init call.
     */
    public static class BulkEnrollmentHolder {
        public static final BulkEnrollmentNetwork instance = new BulkEnrollmentNetwork();
    }

    /**
     * Static and overwritten by every init call. Both fields are null until init runs, and session
     * is dereferenced without a null check in several branches.
     */
    public static Context appContext = null;
    public static EnrollmentCallback session = null;

    public static BulkEnrollmentNetwork init(Context context, EnrollmentCallback session) {
        BulkEnrollmentNetwork.appContext = context;
        BulkEnrollmentNetwork.session = session;

        return BulkEnrollmentHolder.instance;
    }

    @Override
    public void onSuccess(NetworkOperation operation) {
        BulkEnrollmentManager.StateMessage stateMessage;
        Logger.info(TAG, "onNetworkOperationSuccess: " + operation);

        // A successful GSLB_UMC_LOOKUP dispatches nothing. It asks GslbManager for the segment
        // config with this object as the observer, and the result comes back here.
        switch (operation) {
            case GSLB_UMC_LOOKUP:
                // request segment config
                GslbManager.getInstance().getSegmentConfig(this);
                return;
            case DEVICE_BULK_ENROLL_AUTHORIZE:
                stateMessage = BulkEnrollmentManager.StateMessage.MSG_BULK_ENROLL_AUTHORIZE;
                break;
            case GET_PROFILE:
                stateMessage = BulkEnrollmentManager.StateMessage.MSG_PROFILE_DISCOVERY_RESPONSE;
                break;
            case GET_CUSTOMIZATION_DATA:
                stateMessage = BulkEnrollmentManager.StateMessage.MSG_BULK_DOWNLOAD_CUSTOMIZATION_DATA;
                break;
            case ENROLL_DEVICE:
                stateMessage = BulkEnrollmentManager.StateMessage.MSG_ENROLLMENT_RESPONSE;
                break;
            case BULK_RESULT:
                // The check is marked done and the session torn down only when bulk enrollment was
                // cancelled or the session is already enrolled; otherwise the result is ignored.
                if (!BulkEnrollmentManager.isBulkCancelled() && !session.isEnrolled()) {
                    // do nothing with bulk enrollment result
                    Logger.debug(TAG, "post bulk result do nothing");
                } else {
                    // set check done
                    EnrollmentUtils.setCheckDone(appContext, true);
                    //clean up bulk enrollment session
                    finishEnrollment();
                }
                return;
            // Operations not listed above, such as a successful GSLB_SEG_LOOKUP, produce no
            // action.
            default:
                return;
        }

        // Post state message for processing operation success case
        BulkEnrollmentManager.dispatchMessage(stateMessage, null);
    }

    @Override
    public void onFailure(NetworkOperation operation, NetworkOperation.ReturnCode returnCode, int errorCode) {
        Logger.error(TAG, "onNetworkOperationFailure: " + operation + ": " + errorCode);

        // A failed segment lookup or authorization check stops Core at once and schedules no
        // retry.
        if (operation == NetworkOperation.GSLB_SEG_LOOKUP ||
                operation == NetworkOperation.DEVICE_BULK_ENROLL_AUTHORIZE) {
            shutdown();
        } else if (operation == NetworkOperation.GET_PROFILE) {
            Logger.debug(TAG, "CHECK NEED TO BULK ENROLL");
            handleErrorStatus(errorCode);
        } else if (operation == NetworkOperation.BULK_RESULT) {
            // Failure follows the same rule as success, so a bulk-result report ends the session
            // the same way whether or not it reached the server.
            if (!BulkEnrollmentManager.isBulkCancelled() && !session.isEnrolled()) {
                // do nothing with bulk enrollment result
                Logger.debug(TAG, "post bulk result, do nothing");
                return;
            } else {
                // set check done
                EnrollmentUtils.setCheckDone(appContext, true);
                //clean up bulk enrollment session
                finishEnrollment();
                return;
            }
        } else if (operation == NetworkOperation.GSLB_UMC_LOOKUP) {
            // For AF sessions with a data connection, the failure is reported to the server, but
            // only when a profile exists for the session's server URL; with no profile, nothing
            // more happens. Without data, Core is shut down. Non-AF sessions go on to the
            // segment-config request, exactly as on success.
            if (session.getServiceType() == ServerConstants.SERVICE_TYPE.AF) {
                Logger.debug(TAG, "KAF case GSLB lookup");
                if (DeviceUtils.checkDataConnection(appContext)) {
                    // if there is data connection, send the service lookup failure to the server
                    ProfileInfo info = GatewayManager.getInstance().findProfileByGroup(session.getServerUrl());
                    if (info != null) {
                        GatewayManager.getInstance().removeListener(this);

                        BulkEnrollment.LogApi logApi = info.getBulkEnrollment().getLogApi();
                        // A profile without a log API passes a null URI to postBulkResult.
                        String uri = logApi != null ? logApi.getHref() : null;

                        GatewayManager.getInstance().postBulkResult(appContext, uri, false, "enroll_fail", "Service lookup failure", session.getProfileName());
                    }
                } else {
                    // if there is no data connection shut down
                    shutdown();
                }
            } else {
                // request segment config
                GslbManager.getInstance().getSegmentConfig(this);
            }
        } else if (operation == NetworkOperation.GET_CUSTOMIZATION_DATA) {
            // A customization-data failure dispatches the same message as a success, so the state
            // machine moves on either way.
            BulkEnrollmentManager.dispatchMessage(BulkEnrollmentManager.StateMessage.MSG_BULK_DOWNLOAD_CUSTOMIZATION_DATA, null);
        } else {
            // Any other failure is wrapped for the state machine, with the error code in arg1 and
            // the failed operation in obj.
            Message message = Message.obtain();
            message.arg1 = errorCode;
            message.obj  = operation;
            BulkEnrollmentManager.dispatchMessage(BulkEnrollmentManager.StateMessage.MSG_NETWORK_ERROR, message);
        }
    }

    //-----------------------------------------------------
    // handlers for responses from the cloud server
    //-----------------------------------------------------
    public final void handleErrorStatus(int statusCode) {
        // Chooses the recovery for a failed profile request. For 401 it runs a self-update check;
        // for 404 it ends the not-found path. For -1001, 500, 503 and 8801, which include the
        // codes BulkEnrollmentAuthorizer posts for transport and pinning failures, it schedules a
        // retry and shuts down. Any other code marks the check done and goes idle. For example,
        // 503 with no data connection schedules NO_INTERNET and then stops Core.
        switch (statusCode) {
            case 401:
                // Unauthorized access
                startSilentSelfUpdate(appContext);
                break;
            case 404:
                handleNotFound();
                break;
            case -1001:
            case 500: //internal server error
            case 503: // Service Unavailable
            case 8801:
                // Connectivity only decides which retry work type is scheduled; shutdown follows
                // in both cases.
                if (!DeviceUtils.hasDataConnection(ContextHolder.getAppContext()))
                    WorkerManager.INSTANCE.scheduleWithDefaultDelay(WORKTYPE.NO_INTERNET);
                else
                    WorkerManager.INSTANCE.scheduleWithDefaultDelay(WORKTYPE.SERVER_RETRY);
                shutdown();
                break;
            default:
                EnrollmentUtils.setCheckDone(appContext, true);
                BulkEnrollmentManager.moveToState(null, BulkEnrollmentManager.State.STATE_IDLE);
                break;
        }
    }

    /**
     * Does not mark the check done itself; both callers here set it immediately before calling
     * this.
     */
    public final void finishEnrollment() {
        GatewayManager.getInstance().removeListener(this);

        GuardService.stopGuard(appContext);

        // Set state machine as initial state
        BulkEnrollmentManager.moveToState(null, BulkEnrollmentManager.State.STATE_IDLE);
    }

    public final void shutdown() {
        Core.shutdown();
    }

    /**
     * Differs from the default branch of handleErrorStatus only by also unregistering this
     * observer from GatewayManager.
     */
    public final void handleNotFound() {
        GatewayManager.getInstance().removeListener(this);

        //set check done
        EnrollmentUtils.setCheckDone(appContext, true);

        BulkEnrollmentManager.moveToState(null, BulkEnrollmentManager.State.STATE_IDLE);
    }

    public final void startSilentSelfUpdate(Context context) {
        Logger.debug(TAG, "startSilentSelfUpdate");
        // The bulk-processing flag is set before the check starts, and it is not cleared on the
        // failure path below.
        EnrollmentUtils.setBulkProcessing(appContext, true);

        // Do self update silent check
        if (!SilentSelfUpdateManager.getInstance().startSelfUpdateCheck(new BulkSelfUpdateCallback(appContext))) {
            Logger.error(TAG, "failed to start self-update, exiting...");
            WorkerManager.INSTANCE.scheduleWithDefaultDelay(WORKTYPE.NO_INTERNET);

            //clean up bulk enrollment session
            BulkEnrollmentManager.moveToState(null, BulkEnrollmentManager.State.STATE_IDLE);
        }
    }
}
