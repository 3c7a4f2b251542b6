/*
 * Stand-in for the attestation service's error (see SemEnhancedAttestationPolicy).
 */
package com.samsung.android.knox.tima.attestation;

public class SemEnhancedAttestationError {
    @Override
    public String toString() {
        return "no attestation hardware";
    }
}
