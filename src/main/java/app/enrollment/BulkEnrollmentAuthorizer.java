/*
 * Keeps one shared authorizer that fetches the bulk-enrollment filter lists from a gateway and
 * then answers whether this device may bulk-enroll. checkBulkEnrollmentAuthorization builds a
 * ResponseCallback bound to the caller's Looper, picks a gateway base URL from the build type and
 * the country ISO system property, and sends an asynchronous GET. On a 2xx response whose body
 * parses to a non-null AuthorizedLists, onResponse stores the lists and posts success with the raw
 * body; every other outcome posts failure with a code. isDeviceAllowed and isMeiNotAllowed only
 * read the stored lists, so both return false while that field is null.
 */
package app.enrollment;

import android.content.Context;
import android.os.Looper;
import android.os.SemSystemProperties;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.samsung.android.knox.wkes.models.bulk.AuthorizedLists;
import com.samsung.android.knox.wkes.server.NetworkOperation;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import app.logging.DeviceUtils;
import app.logging.Logger;
import app.transfer.AsyncNetworkClient;
import app.transfer.CallbackRegistry;
import app.transfer.ResponseCallback;

import java.io.IOException;

public final class BulkEnrollmentAuthorizer extends CallbackRegistry {
    private static final String TAG = "WKES:BulkEnrollmentAuthorizer";

    /**
     * The JVM creates the instance when this holder class is first initialized, so the authorizer
     * is built lazily on the first getInstance call, with no explicit locking.
     */
    public static class AuthorizerHolder {
        public static final BulkEnrollmentAuthorizer instance = new BulkEnrollmentAuthorizer();

        public static BulkEnrollmentAuthorizer getInstance() {
            return instance;
        }
    }

    /**
     * Replaced with a new client on every authorization check.
     */
    public AsyncNetworkClient client = null;
    public Context context;
    /**
     * Assigned in onResponse from the parsed body. It is null before any successful parse, and it
     * is reset to null when a 2xx body parses to null. If parsing throws, it keeps its previous
     * value.
     */
    public AuthorizedLists authorizedLists;

    public static BulkEnrollmentAuthorizer getInstance() {
        return AuthorizerHolder.getInstance();
    }

    public void checkBulkEnrollmentAuthorization(Context context) {
        Logger.debug(TAG, "Starting checkDeviceAuthorizedForBulkEnrollmentCheck: ");

        // Kept as the most recent caller's context, which the new AsyncNetworkClient receives
        // below.
        this.context = context;

        // Looper.myLooper() returns null when the calling thread has no Looper; whatever looper is
        // returned is handed to the callback along with the operation tag.
        ResponseCallback callback = new ResponseCallback(NetworkOperation.DEVICE_BULK_ENROLL_AUTHORIZE, this, Looper.myLooper()) {
            @Override
            public void onFailure(Request request, IOException e) {
                String result = e.getMessage();
                Logger.errorWithCause(TAG, "DEVICE_BULK_ENROLL_AUTHORIZE onFailure :: error from async client: " + request.toString() + ", exception : " + result, e);
                int responseCode;
                // certificate pinning failures get their own code
                if (result != null && result.startsWith("[pinning]")) {
                    // A pinning failure keeps the raw exception message. For example, the message
                    // "[pinning] mismatch" posts (8801, "[pinning] mismatch").
                    responseCode = 8801;
                } else {
                    // Any other transport error, including a null message, gets -1001 and a
                    // prefixed text. For example, "timeout" posts (-1001, "Device Auth Check
                    // Failed:timeout").
                    responseCode = -1001;
                    result = "Device Auth Check Failed:" + result;
                }

                super.postFailure(responseCode, result);
            }

            @Override
            public void onResponse(Response response) {
                // Stays 0 only if code() itself were to fail; every failure posted below otherwise
                // carries the real HTTP status.
                int http_resp_code = 0;
                String message = null;
                try {
                    http_resp_code = response.code();
                    ResponseBody body = response.body();
                    if (body != null) {
                        // Reads the whole body once. With no body, message stays null, and Gson
                        // returns null for null input, so that case ends in the failure post
                        // below.
                        message = body.string();
                    }

                    // Only 2xx statuses are parsed; any other status skips straight to the failure
                    // post with that status, for example (404, "Device Auth Check Failed").
                    if (response.isSuccessful()) {
                        try {
                            Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
                            authorizedLists = gson.fromJson(message, new TypeToken<AuthorizedLists>() {
                            }.getType());

                            if (authorizedLists != null) {
                                Logger.debug(TAG, "Parsed  AuthorizedLists successfully : " + authorizedLists );
                                // Success carries the raw JSON text, not the parsed object;
                                // callers that need the lists read the authorizedLists field.
                                super.postSuccess(http_resp_code, message);
                                return;
                            } else {
                                Logger.debug(TAG, "Failed to parsed AuthorizedLists");
                            }
                        } catch (Exception e) {
                            // Parse errors are only logged. Control then falls through to the
                            // failure post, so a 200 with malformed JSON posts failure with code
                            // 200.
                            Logger.error(TAG, "Exception: " + e.getMessage());
                        }
                    }

                    super.postFailure(http_resp_code, "Device Auth Check Failed");
                } catch (IOException e) {
                    Logger.error(TAG, "IOException" + e.getMessage());
                    // Failing to read the body is reported with code -1, which is distinct from
                    // the -1001 that transport failures use.
                    super.postFailure(-1, "Device Auth Check Failed");
                }
            }
        };

        String gatewayUrl = null;
        // Non-eng builds choose a regional production gateway by comparing the country ISO
        // property to "CN", ignoring case. Eng builds always use the development gateway.
        if (!DeviceUtils.isEngBuild()) {
            String BULKGROUP_COUNTRY_CODE = "CN";

            String countryISOCode = SemSystemProperties.get("ro.csc.countryiso_code", "");
            if (BULKGROUP_COUNTRY_CODE.equalsIgnoreCase(countryISOCode)) {
                gatewayUrl = "https://cn-prod-bulk.gateway-cn.example";
            } else {
                gatewayUrl = "https://eu-prod-bulk.gateway.example";
            }
        } else {
            gatewayUrl = "https://dev-bulk.gateway.example";
        }

        client = new AsyncNetworkClient(gatewayUrl, context, null, null);
        // The request is asynchronous; its result arrives only through the callback built above.
        client.get("/bulkbucket/bulkenroll-filters-v2", null, callback);
    }

    /**
     * The device is allowed only if both the country check and the sales-code-plus-model check
     * pass. It returns false before any lists have been parsed.
     */
    public boolean isDeviceAllowed() {
        if(authorizedLists == null) {
            return false;
        }

        boolean result = false;
        String countryISOCode = SemSystemProperties.get("ro.csc.countryiso_code", "");
        String salesCode = SemSystemProperties.get("ro.csc.country_code", "");
        String model = SemSystemProperties.get("ro.product.model", "");

        Logger.debug(TAG, "countryISOCode : " + countryISOCode );
        Logger.debug(TAG, "salesCode : " + salesCode );
        Logger.debug(TAG, "model : " + model );

        // All three property values are upper-cased before lookup; a missing property becomes the
        // empty string.
        result = authorizedLists.isDeviceCountryAllowed(countryISOCode.toUpperCase()) && authorizedLists.isDeviceAllowedByCarrierSalesCode(salesCode.toUpperCase(), model.toUpperCase());
        return result;
    }

    /**
     * Returns false when no lists are loaded; otherwise it returns the lookup result for the
     * upper-cased sales code.
     */
    public boolean isMeiNotAllowed() {
        if(authorizedLists == null) {
            return false;
        }

        String salesCode = SemSystemProperties.get("ro.csc.country_code", "");
        boolean result = authorizedLists.isDeviceMeiNotAllowedCountry(salesCode.toUpperCase());
        Logger.debug(TAG, result + " isMeiNotAllowedCountry");
        return result;
    }

}
