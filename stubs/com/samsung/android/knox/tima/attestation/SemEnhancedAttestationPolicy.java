/*
 * Stand-in for the device's enhanced attestation service. There is no attestation hardware here:
 * the service reports itself supported, and every attest call answers onFailure with an error.
 */
package com.samsung.android.knox.tima.attestation;

import android.content.Context;

public class SemEnhancedAttestationPolicy {
    private static final SemEnhancedAttestationPolicy instance = new SemEnhancedAttestationPolicy();

    public static boolean isSupported(Context context) {
        return true;
    }

    public static SemEnhancedAttestationPolicy getInstance(Context context) {
        return instance;
    }

    public void attest(String request, String nonce, SemEnhancedAttestationPolicyCallback callback) {
        callback.onFailure(new SemEnhancedAttestationError());
    }
}
