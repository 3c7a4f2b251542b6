/*
 * Base class for network callbacks that tie a reply to a NetworkOperation and a CallbackRegistry.
 * Subclasses implement onFailure and onResponse, which run on the network thread, and report
 * through postFailure or postSuccess. Each of these posts a Runnable to the stored Looper, so
 * logging and observer dispatch happen on that thread. Failures are dispatched as FAILURE, while
 * successes map the HTTP status through ServerUtils.toReturnCode. Logged response bodies are
 * parsed as JSON, and outside eng builds the sensitive fields of certain operations are masked
 * first.
 */
package app.transfer;

import android.os.Handler;
import android.os.Looper;

import com.samsung.android.knox.wkes.security.CloudMDMSecurity;
import com.samsung.android.knox.wkes.server.NetworkOperation;
import app.net.http.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import app.logging.DeviceUtils;
import app.logging.LogChunker;
import app.logging.Logger;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ResponseCallback implements Callback
{
    public NetworkOperation operation;
    public CallbackRegistry listener;
    /**
     * The thread on which results are delivered; a new Handler on it is created for each post.
     */
    public Looper looper;

    public ResponseCallback(NetworkOperation operation, CallbackRegistry listener, Looper looper)
    {
        this.operation = operation;
        this.listener = listener;
        this.looper = looper;
    }

    @Override
    public abstract void onFailure(Request request, IOException ioException);

    @Override
    public abstract void onResponse(Response response);

    public void postFailure(int statusCode, String responseMessage)
    {
        // The security check runs on the caller's thread before the failure is queued, unlike in
        // postSuccess.
        CloudMDMSecurity.runSecurityCheck();

        new Handler(looper).post(new Runnable()
        {
            @Override
            public void run()
            {
                Logger.error("WKES:" + "AsyncResponseCallback", operation.toString() + ":onFailure - statusCode:" + statusCode);

                logResponse(operation.toString(), responseMessage);

                // With a null registry the failure is still logged, but nobody is notified.
                if (listener != null)
                    listener.dispatch(operation, NetworkOperation.ReturnCode.FAILURE, statusCode);
            }
        });
    }

    public void postSuccess(int statusCode, String responseMessage)
    {
        new Handler(looper).post(new Runnable()
        {
            @Override
            public void run()
            {
                Logger.info("WKES:" + "AsyncResponseCallback", operation.toString() + ":onSuccess - statusCode:" + statusCode);

                logResponse(operation.toString(), responseMessage);

                dispatchResult(statusCode, responseMessage);
            }
        });
    }

    public final void dispatchResult(int statusCode, String responseMessage)
    {
        // A null body is dispatched only for status 204; any other success with a null body is
        // logged but reaches no observer. Example: 204 with null dispatches, while 200 with null
        // does not.
        if (responseMessage == null && statusCode == 204)
        {
            listener.dispatch(operation, ServerUtils.toReturnCode(statusCode), statusCode);
        }
        else if (responseMessage != null)
        {
            listener.dispatch(operation, ServerUtils.toReturnCode(statusCode), statusCode);
        }
    }

    public static void logResponseMessage(String operationType, String response)
    {
        try
        {
            // A null or non-object response makes this throw, and the error is logged in place of
            // the message.
            JSONObject jsonFormatResponse = new JSONObject(response);

            // Operation names come from NetworkOperation.toString(), and eng builds log every
            // response unmasked.
            if (operationType.equals("GET_PROFILE") && !DeviceUtils.isEngBuild())
            {
                maskEnrollmentFields(jsonFormatResponse);
            }
            else if ((operationType.equals("ENROLL_DEVICE") || operationType.equals("REGISTER_DEVICE")) && !DeviceUtils.isEngBuild())
            {
                maskLicenseSignatures(jsonFormatResponse);
            }

            // Masking edits only this parsed copy, so the response string itself is untouched.
            LogChunker.infoChunked("WKES:" + "AsyncResponseCallback", "message: " + jsonFormatResponse.toString());
        }
        catch (Throwable e)
        {
            Logger.errorWithCause("WKES:" + "AsyncResponseCallback", e.getMessage(), e);
        }
    }

    /**
     * Replaces sensitive values with "****" in place. An element without bulkEnrollment or
     * management is skipped for that part, and masking goes on with the next one.
     */
    public static void maskEnrollmentFields(JSONObject jsonFormatResponse)
    {
        try
        {
            if (jsonFormatResponse.has("nonce"))
                jsonFormatResponse.put("nonce", "****");

            if (jsonFormatResponse.has("auk"))
                jsonFormatResponse.put("auk", "****");

            if (jsonFormatResponse.has("elements"))
            {
                // getJSONArray and getJSONObject throw on a value of the wrong type; the catch
                // below then stops all remaining masking, and the partly masked object is still
                // logged.
                JSONArray jsonArrayEle = jsonFormatResponse.getJSONArray("elements");
                int elementsArrSize = jsonArrayEle.length();
                for (int index = 0; index < elementsArrSize; index++)
                {
                    JSONObject element = jsonArrayEle.getJSONObject(index);
                    JSONObject subFieldBulkEnroll = element.optJSONObject("bulkEnrollment");
                    if (subFieldBulkEnroll != null && subFieldBulkEnroll.has("enterprise"))
                    {
                        subFieldBulkEnroll.put("enterprise", "****");
                    }

                    JSONObject subFieldManagement = element.optJSONObject("management");
                    if (subFieldManagement != null && subFieldManagement.has("agents"))
                    {
                        JSONArray jsonArraySignatures = subFieldManagement.getJSONArray("agents");
                        int agentsArrSize = jsonArraySignatures.length();
                        for (int i = 0; i < agentsArrSize; i++)
                        {
                            JSONObject subFieldArray1 = jsonArraySignatures.getJSONObject(i);
                            if (subFieldArray1.has("signatures"))
                            {
                                JSONArray keySignatures = subFieldArray1.getJSONArray("signatures");
                                int keySignaturesArrSize = keySignatures.length();
                                for (int j = 0; j < keySignaturesArrSize; j++)
                                {
                                    // put at an existing index replaces the entry, so the array
                                    // keeps its length with every signature shown as ****.
                                    keySignatures.put(j, "****");
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            Logger.errorWithCause("WKES:" + "AsyncResponseCallback", e.getMessage(), e);
        }
    }

    /**
     * Masks each entry of management.agent.signatures and each entry of licenses; an exception in
     * the first part skips the licenses part too.
     */
    public static void maskLicenseSignatures(JSONObject jsonResponse)
    {
        try
        {
            if (jsonResponse.has("management"))
            {
                JSONObject managementObj = jsonResponse.getJSONObject("management");

                if (managementObj.has("agent"))
                {
                    JSONObject agentObj = managementObj.getJSONObject("agent");

                    if (agentObj.has("signatures"))
                    {
                        JSONArray agentSignature = agentObj.getJSONArray("signatures");

                        int agentSignArrSize = agentSignature.length();
                        for (int index = 0; index < agentSignArrSize; index++)
                        {
                            agentSignature.put(index, "****");
                        }
                    }
                }
            }

            if (jsonResponse.has("licenses"))
            {
                JSONArray licenseSignature = jsonResponse.getJSONArray("licenses");

                int licenseSignatureArrSize = licenseSignature.length();
                for (int index = 0; index < licenseSignatureArrSize; index++)
                {
                    licenseSignature.put(index, "****");
                }
            }
        }
        catch (Throwable e)
        {
            Logger.errorWithCause("WKES:" + "AsyncResponseCallback", e.getMessage(), e);
        }
    }

    /**
     * This accessor and the static ones after it simply delegate to the given callback's fields or
     * instance methods.
     */
    public static NetworkOperation getOperation(ResponseCallback responseCallback)
    {
        return responseCallback.operation;
    }

    public static void logResponse(String operationType, String response)
    {
        logResponseMessage(operationType, response);
    }

    /**
     * Skips the Handler and dispatches on the current thread.
     */
    public static void deliverResult(ResponseCallback responseCallback, int statusCode, String responseMessage)
    {
        responseCallback.dispatchResult(statusCode, responseMessage);
    }

    public static CallbackRegistry getListener(ResponseCallback responseCallback)
    {
        return responseCallback.listener;
    }
}
