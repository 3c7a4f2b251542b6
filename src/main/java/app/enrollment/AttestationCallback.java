/*
 * Receives the outcome of an enhanced attestation request and, whatever the outcome, resumes the
 * bulk enrollment flow. Both callbacks read the current nonce from GatewayManager and post a
 * profile-discovery message carrying it to the current BulkEnrollmentManager state. The next step
 * therefore proceeds the same way after success or failure; only the log line differs. A single
 * shared instance is exposed through a nested holder class.
 */
package app.enrollment;

import com.samsung.android.knox.tima.attestation.SemEnhancedAttestationError;
import com.samsung.android.knox.tima.attestation.SemEnhancedAttestationPolicyCallback;
import com.samsung.android.knox.tima.attestation.SemEnhancedAttestationResult;
import com.samsung.android.knox.wkes.enrollment.BulkEnrollmentManager;

import app.logging.Logger;
import app.transfer.GatewayManager;

import java.util.HashMap;

public class AttestationCallback extends SemEnhancedAttestationPolicyCallback {

    public AttestationCallback() {
    }

    /**
     * Returns the holder's instance, so every caller registers the same callback object.
     */
    public static AttestationCallback getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * The error code is only logged and does not change the message posted, so discovery continues
     * even when attestation fails. Exceptions from reading the nonce or posting are printed and
     * swallowed, which leaves the state machine where it was.
     */
    @Override
    public void onFailure(SemEnhancedAttestationError errorCode) {
        Logger.debug("WKES:EAttCallback", "EnhancedAttestation::onFailure ErrorCode ::" + errorCode);
        try {
            String nonce = GatewayManager.getInstance().getNonce();
            HashMap<String, Object> param = new HashMap<>();
            param.put("nonce", nonce);
            // The handler receives the nonce under the key "nonce"; a null nonce is put into the
            // map as is.
            BulkEnrollmentManager.getState().postMessage(BulkEnrollmentManager.StateMessage.MSG_PROFILE_DISCOVERY, param);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSuccess(SemEnhancedAttestationResult semSuccess) {
        Logger.debug("WKES:EAttCallback", "EnhancedAttestation::onSuccess ");
        String nonce = null;
        try {
            nonce = GatewayManager.getInstance().getNonce();
            HashMap<String, Object> param = new HashMap<>();
            param.put("nonce", nonce);
            BulkEnrollmentManager.getState().postMessage(BulkEnrollmentManager.StateMessage.MSG_PROFILE_DISCOVERY, param);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The instance is created when this nested class is first loaded, which happens on the first
     * getInstance call.
     */
    public static class InstanceHolder {
        public static final AttestationCallback INSTANCE = new AttestationCallback();

        public static AttestationCallback getInstance() {
            return INSTANCE;
        }
    }
}
