/*
 * Resolves service endpoints through a GSLB lookup and caches them. lookup builds a signed JSON
 * description of the device and posts it to LOOKUP_PATH plus the service name, on a base URL
 * chosen by region and build type. Its callback parses the reply and stores the https endpoint for
 * a known service in SharedPreferences under that service name. Results reach the observers
 * registered through CallbackRegistry, posted to the Looper of the thread that called lookup. The
 * preference file is named by TAG, so changing TAG abandons URLs already stored.
 */
package app.transfer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SemSystemProperties;

import com.samsung.android.knox.wkes.models.gslb.LookupServiceError;
import com.samsung.android.knox.wkes.models.gslb.LookupServiceResponse;
import com.samsung.android.knox.wkes.security.SecurityUtils;
import com.samsung.android.knox.wkes.server.NetworkOperation;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import app.fentenex.context.ContextHolder;
import app.logging.DeviceUtils;
import app.logging.Logger;
import app.transfer.signing.RequestSigner;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GslbManager extends CallbackRegistry
{
    public static String TAG = "GSLBManager";
    /**
     * Overwritten on every initClient call, so it holds the base URL chosen for the most recent
     * lookup.
     */
    public static String gslbUrl = "";
    public static String LOOKUP_PATH = "/KnoxGSLB/v2/lookup/";
    /**
     * parseEndpoints and getSegmentConfig index this array, so its order matters.
     */
    public static String[] SERVICES = {"segd-api", "umc-cdn", "segp-api"};

    public AsyncNetworkClient client = null;

    public GslbManager()
    {
        client = null;
    }

    /**
     * The holder class creates the single instance when getInstance first loads it.
     */
    public static class InstanceHolder
    {
        public static final GslbManager instance = new GslbManager();

        public static GslbManager getInstance()
        {
            return instance;
        }
    }

    public static GslbManager getInstance()
    {
        return InstanceHolder.getInstance();
    }

    public final void initClient()
    {
        String csc = SemSystemProperties.get("ro.csc.country_code",	"");
        Logger.debug("WKES:" + TAG, "GSLB country: " + csc);
        // The property value is compared with China ignoring case, and eng builds use the stage
        // host of either pair.
        if (csc != null && csc.equalsIgnoreCase("China"))
        {
            gslbUrl = DeviceUtils.isEngBuild() ? "https://china-stage-gslb.example" : "https://china-gslb.example";
        }
        else
        {
        	
            gslbUrl = DeviceUtils.isEngBuild() ? "https://stage-gslb.example" : "https://gslb.example";
        }
        Logger.debug("WKES:" + TAG, "GSLB_URL " + gslbUrl);
        // A fresh client is built for each lookup, so its pinning reflects the state at that
        // moment.
        client = new AsyncNetworkClient(gslbUrl);
    }

    /* request segment config: the observer hears the segd-api lookup's result */
    public void getSegmentConfig(NetworkObserver observer)
    {
        // The observer stays registered after this result, and since dispatch reaches every
        // listener it also hears later lookups for any service; a repeated call does not add it
        // twice.
        addListener(observer);
        lookup(ContextHolder.getAppContext(), SERVICES[0]);
    }

    public void lookup(final Context context, final String serviceName)
    {
        Logger.debug("WKES:" + TAG, "Lookup for " + serviceName);

        initClient();

        /* Set Operation to be performed based on the service name */
        NetworkOperation operation = NetworkOperation.GSLB_SEG_LOOKUP;
        // Any service name other than umc-cdn or segp-api falls back to the segment lookup
        // operation.
        if (serviceName.equals("umc-cdn"))
        {
            operation = NetworkOperation.GSLB_UMC_LOOKUP;
        }
        else if (serviceName.equals("segp-api"))
        {
            operation = NetworkOperation.GSLB_PROXY_LOOKUP;
        }
        Logger.info("WKES:" + TAG, "Setting operation to be lookedup as: [" + operation + "]");

        // Looper.myLooper() ties result delivery to the calling thread, so lookup must be called
        // from a thread that has a Looper.
        ResponseCallback callback = new ResponseCallback(operation, this, Looper.myLooper())
        {
            @Override
            public void onFailure(Request request, IOException e)
            {
                int errorCode;
                String errorMsg = e.getMessage();
                Logger.errorWithCause("WKES:"+ TAG, "onFailure:" + request.toString() + " exception:" + errorMsg, e);
                // A failure whose message starts with [pinning] is reported with status 8801;
                // every other IO failure, including one with a null message, uses -1001.
                if (errorMsg != null && errorMsg.startsWith("[pinning]"))
                {
                    /**
                     * Become aware of pinning exception
                     */
                    errorCode = 8801;
                }
                else
                {
                    errorCodeFrom(GslbManager.this, null);
                    errorCode = -1001;
                }

                super.postFailure(errorCode, errorMsg);
            }

            @Override
            public void onResponse(Response response)
            {
                try
                {
                    int statusCode = response.code();
                    ResponseBody body = response.body();
                    // string() reads the whole body into memory; a missing body leaves message
                    // null.
                    String message = (body != null) ? body.string() : null;

                    if (!response.isSuccessful())
                    {
                        // The parsed error code is only logged; observers receive the HTTP status.
                        int errorCode = errorCodeFrom(GslbManager.this, message);
                        Logger.debug("WKES:" + TAG, "Error code " + errorCode);
                        super.postFailure(statusCode, message);
                    }
                    else
                    {	
                        // A 2xx reply counts as success only if it yields a stored https endpoint
                        // for a known service; otherwise it is reported as a failure with the same
                        // status.
                        if (saveEndpoints(GslbManager.this, message, context) == -1)
                        {
                            super.postFailure(statusCode, "Service name does not match");
                        }
                        else
                        {
                            super.postSuccess(statusCode, message);
                        }
                    }
                }
                catch (IOException e)
                {
                    Logger.error("WKES:"+ TAG, "IOException" + e.getMessage());
                    // A body that cannot be read is reported with status -1 and no message.
                    super.postFailure(-1, null);
                }
            }
        };

        JSONObject redirectRequest = buildRedirectionRequest(context);
        String data = "";
        // If building the request fails, an empty body is still posted.
        if (redirectRequest != null)
            data = redirectRequest.toString();

        client.post(LOOKUP_PATH + serviceName, data, callback);
    }

    public static JSONObject buildRedirectionRequest(Context context)
    {
        // Builds {"data": {...}, "signature": ...}. deviceid is always present, while country_iso,
        // csc and mcc are added only when their getter returns non-null, each getter being called
        // twice.
        DeviceInfoCollector deviceInfoCollector = new DeviceInfoCollector(context);
        JSONObject dataObj = new JSONObject();
        JSONObject dataWithSignature = new JSONObject();

        try
        {
            dataObj.put("deviceid", deviceInfoCollector.getSerialNumber());
            if (deviceInfoCollector.getCountryIso() != null)
                dataObj.put("country_iso", deviceInfoCollector.getCountryIso());
            if (deviceInfoCollector.getSalesCode() != null)
                dataObj.put("csc", deviceInfoCollector.getSalesCode());
            if (deviceInfoCollector.getMobileCountryCode() != null)
                dataObj.put("mcc", deviceInfoCollector.getMobileCountryCode());

            RequestSigner requestSigner = new RequestSigner();
            // The signature covers the serialized data object string and is given the hashed IMEI,
            // which may be null.
            String signature = requestSigner.sign(dataObj.toString(), deviceInfoCollector.getImei(), "GSLB", null, 0L);
            // Request data is logged only on eng builds.
            if(DeviceUtils.isEngBuild() )
            {
            	Logger.debug(TAG, "GSLB Request data : "+ dataObj);
            }
            dataWithSignature.put("data", dataObj);
            dataWithSignature.put("signature", signature);
        }
        catch (JSONException ex)
        {
            Logger.error("WKES:"+ TAG, "compriseRedirectionRequestJSON JSONException occurred : " + Logger.stackTraceToString(ex));
            return null;
        }
        catch (Exception ex)
        {
            // Any failure, including one from signing, makes the method return null instead of a
            // partial object.
            Logger.error("WKES:"+ TAG, "compriseRedirectionRequestJSON Exception occurred : " + Logger.stackTraceToString(ex));
            return null;
        }

        return dataWithSignature;
    }

    /*  parse error */
    public static int errorCodeFrom(GslbManager manager, String errorMessage)
    {
        return manager.parseErrorCode(errorMessage);
    }

    public final int parseErrorCode(String errorMessage)
    {
        // Stays -1 when the message is null or empty or cannot be parsed into a
        // LookupServiceError.
        int errorCode = -1;
        try
        {
            if (errorMessage != null && errorMessage.length() != 0)
            {
                Logger.debug("WKES:" + TAG,	"Converting lookupservice error to json");
                LookupServiceError messageFromGslbLookup = ServerUtils.parseJson(errorMessage, LookupServiceError.class);
                Logger.debug("WKES:"+ TAG, "Converted error code:"+ messageFromGslbLookup.getError().getError_code() + ":" +	messageFromGslbLookup.getError().getError_description());
                errorCode = messageFromGslbLookup.getError().getError_code();
            }
            else
            {
                Logger.debug("WKES:"+ TAG,"lookupservice response null or empty");
            }
        }
        catch (IOException e)
        {
            Logger.debug("WKES:"+ TAG, "processGslbLookupError: " + e.getMessage());
        }

        return errorCode;
    }

    /* parse the lookup response and store the returned endpoint in App preference */
    public static int saveEndpoints(GslbManager manager, String responseBody, Context context)
    {
        return manager.parseEndpoints(responseBody, context);
    }

    /* fetch a stored service url from App preference */
    public static String getStoredUrl(Context context, String service)
    {
        // Returns null when the key is absent or stored as an empty string.
        String storedUrl = null;
        SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            String tempUrl = preferences.getString(service, "");
            if (!tempUrl.isEmpty())
                storedUrl = tempUrl;
        }
        return storedUrl;
    }

    public final int parseEndpoints(String responseBody, Context context)
    {
        try
        {
            // Returns 0 after storing the first https endpoint whose response service matches an
            // entry of SERVICES. It returns -1 for an empty body, a parse error, no https endpoint
            // or an unknown service.
            if (responseBody != null && responseBody.length() != 0)
            {
                Logger.debug("WKES:" + TAG,"Converting lookupservice response to object");
                LookupServiceResponse messageFromGslbLookup = ServerUtils.parseJson(responseBody, LookupServiceResponse.class);
                Logger.debug("WKES:" + TAG,	"Converted // endpoint size : "	+ messageFromGslbLookup.getEndpoint().size()+ ":"+ messageFromGslbLookup.getService());

                for (LookupServiceResponse.EndPoint endpoint : messageFromGslbLookup.getEndpoint())
                {
                    if (endpoint.getProtocol() != null)
                    {
                        String url = endpoint.getProtocol()+ "://"
                            + endpoint.getUrl()+ ":"+ endpoint.getPort();
                        Logger.debug("WKES:" + TAG,"Setting GSLB returned https url to : "+ url);

                        if (endpoint.getProtocol().equals("https"))
                        {
                            // The key stored is the service named in the response, not the one
                            // that was requested.
                            if( messageFromGslbLookup.getService().equals(SERVICES[0]))
                            {
                            	String seg_url = url;
                            	
                            	//appending version number based on flag
                            	if(SecurityUtils.useV3Api)
                                	seg_url +="/v3";
                            	else
                            		seg_url += "/v2";
                            	Logger.debug("WKES:" + TAG, "seg_url: "+seg_url);
                                storeUrl(SERVICES[0], seg_url, context);
                                return 0;
                            }
                            else if( messageFromGslbLookup.getService().equals(SERVICES[1]))
                            {
                            	Logger.debug("WKES:" + TAG, "umcUrl: "+url);
                                storeUrl(SERVICES[1], url, context);
                                return 0;
                            }
                            else if( messageFromGslbLookup.getService().equals(SERVICES[2]))
                            {
                            	String proxy_url = url;
                            	// Proxy URLs get /v1, while CDN URLs are stored unchanged.
                            	proxy_url += "/v1";
                            	Logger.debug("WKES:" + TAG,"proxy_url: "+ proxy_url);
                                storeUrl(SERVICES[2], proxy_url, context);
                              
                                return 0;
                            }

                        }
                      }
                }

            }
            else
            {
                Logger.debug("WKES:"+ TAG, "lookupservice response null or empty");
            }
        }
        catch (IOException e)
        {
            Logger.debug("WKES:"+ TAG, "processGslbLookupResponse: "+ e.getMessage());
      }

        return -1;
    }

    public static void storeUrl(final String service, String url,	Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (preferences != null)
        {
            editor = preferences.edit();
        }
        if (editor != null)
        {
            editor.putString(service, url);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        }
    }

    /* clear App preference */
    public static void clearCache(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (preferences != null)
        {
            editor = preferences.edit();
        }
        if (editor != null)
        {
            // Removes every stored service URL in this preference file.
            editor.clear().apply();
        }
    }

}
