/*
 * Produces a request signature: the five inputs joined with "|" in a fixed order, hashed as UTF-8
 * with SHA-256 and Base64-encoded without line breaks.
 */
package app.transfer.signing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signs request data for a server: a SHA-256 digest over the data, the device's hashed identifier,
 * the purpose, the nonce and the time, Base64 without wrapping.
 */
public class RequestSigner {
    public String sign(String data, String deviceHash, String purpose, String nonce, long time)
            throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // For example data "a", deviceHash "h", purpose "p", nonce "n" and time 5 give
        // "a|h|p|n|5"; a null argument joins as "null".
        String signed = data + "|" + deviceHash + "|" + purpose + "|" + nonce + "|" + time;
        return Base64.encodeToString(digest.digest(signed.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
