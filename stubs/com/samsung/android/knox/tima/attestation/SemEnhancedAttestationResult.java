/*
 * Stand-in for the attestation service's result (see SemEnhancedAttestationPolicy).
 */
package com.samsung.android.knox.tima.attestation;

public class SemEnhancedAttestationResult {
}
