/*
 * Static helpers for server exchanges: a Base64 SHA-256 hash of a string, mapping an HTTP status
 * to a success or failure code, a random hex nonce, object-to-JSON conversion both ways through
 * the shared Gson instance, and reducing a server URL to host and port. parseJson logs the raw
 * response before parsing, using logLongString to split it into chunks once it reaches
 * MAX_LOG_LENGTH.
 */
package app.transfer;

import android.util.Base64;

import com.google.gson.JsonParseException;
import com.samsung.android.knox.wkes.server.NetworkOperation;

import app.logging.GsonHolder;
import app.logging.Logger;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_PARTIAL;

public class ServerUtils {

    private static String TAG = "WKES:ServerUtils";
    static int MAX_LOG_LENGTH = 4000;
    static String EMPTY_STRING = "";
    public static String USER_AGENT = "";

    public static String sha256Base64(String data) {

        String digestString = null;
        String msg = "getHash() failed";

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            // getBytes uses the platform default charset; null data throws NullPointerException,
            // which the generic catch absorbs, so the method logs the default message and returns
            // null.
            digest.update(data.getBytes());
            byte[] digested = digest.digest();

            // NO_WRAP keeps the 44-character encoding of the 32-byte digest on one line with no
            // trailing newline.
            digestString = Base64.encodeToString(digested, Base64.NO_WRAP);

            return digestString;
        } catch (NoSuchAlgorithmException e) {
            msg = "error - NoSuchAlgorithmException";
        } catch (Exception e) {
        }

        Logger.debug(TAG, msg);
        return null;
    }

    public static NetworkOperation.ReturnCode toReturnCode(int statusCode) {

        // Only 200 through 206 inclusive count as success, so 204 succeeds while any 3xx or 4xx
        // fails.
        if (HTTP_OK <= statusCode && statusCode <= HTTP_PARTIAL) {
            return NetworkOperation.ReturnCode.SUCCESS;
        } else {
            return NetworkOperation.ReturnCode.FAILURE;
        }
    }

    public static String generateNonce() {

        // Leading zeros are dropped, so the nonce is 1 to 16 hex characters; negative values print
        // as 16-digit two's complement.
        return Long.toHexString(new SecureRandom().nextLong());
    }

    /*
     * Parses a JSON string response from the server into an instance of the given class.
     */
    public static <T> T parseJson(String json, Class<T> klazz) throws IOException {

        if (json == null) {

            throw new JsonParseException("Cannot parse null json: " + klazz,
                    new Throwable("response is null!"));
        }

        // A response of exactly 4000 characters goes through logLongString as a single chunk.
        if (json.length() < MAX_LOG_LENGTH) {
            Logger.trace(TAG, "JSON response" + json);
        } else {
            logLongString(json);
        }

        try {
            return GsonHolder.getGson().fromJson(json, klazz);
        } catch (Exception e) {
            Logger.debug(TAG, "JSON parse exception: " + e);
            Logger.error(TAG, "JSON parse exception: " + Logger.stackTraceToString(e));
            // Every Gson failure reaches the caller as IOException, whereas null input throws the
            // unchecked JsonParseException above.
            throw new IOException(e);
        }

    }

    /*
     * Returns JSON String of a given object.
     */
    public static String toJson(Object obj) throws IOException {

        String json;

        try {
            json = GsonHolder.getGson().toJson(obj);
        } catch (Exception e) {
            Logger.debug(TAG, "JSON parse exception : " + e);
            // The caught exception is rethrown unchanged after logging.
            throw e;
        }
        return json;
    }

    static void logLongString(String str) {
        int maxLogSize = MAX_LOG_LENGTH;

        Logger.trace(TAG, "PrintLongString");

        // A 4500-character string logs 0-4000 and 4000-4500; an 8000-character string logs two
        // chunks.
        for (int i = 0; i * maxLogSize < str.length(); i++) {
            int start = i * maxLogSize;
            int end = (i + 1) * maxLogSize;
            // Clamps the last chunk, e.g. 4500 characters gives 4000 to 4500.
            end = end > str.length() ? str.length() : end;
            Logger.trace(TAG, str.substring(start, end));
        }
    }

    public static String normalizeServerUrl(String serverUrl) {

        if(serverUrl != null) {

            if (serverUrl.startsWith("https://")) {

                // replace strips every occurrence of the scheme, not only the leading one.
                serverUrl = serverUrl.replace("https://", EMPTY_STRING);

            } else if (serverUrl.startsWith("http://")) {

                serverUrl = serverUrl.replace("http://", EMPTY_STRING);
            }

            serverUrl = serverUrl.split("/")[0];

            if (!serverUrl.contains(":")) {

                serverUrl = serverUrl + ":443";

            } else {
                Logger.debug(TAG, "server url is already with a port");
            }
        }

        return serverUrl;
    }

}
