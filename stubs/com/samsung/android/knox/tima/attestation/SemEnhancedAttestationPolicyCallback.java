/*
 * Stand-in for the attestation service's callback type (see SemEnhancedAttestationPolicy).
 */
package com.samsung.android.knox.tima.attestation;

public abstract class SemEnhancedAttestationPolicyCallback {
    public abstract void onSuccess(SemEnhancedAttestationResult result);

    public abstract void onFailure(SemEnhancedAttestationError error);
}
