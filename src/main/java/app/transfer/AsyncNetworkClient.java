/*
 * Sends asynchronous JSON requests to one base URL through one OkHttp client and one reused
 * request builder. The constructor sets TLS trust from pinning data for https URLs, 25-second
 * timeouts, HTTP/1.1 only and default headers. get and post then set the builder's URL and method
 * and enqueue a call. Replies arrive on an OkHttp worker thread through ForwardingCallback, which
 * runs a security check before passing them on. Headers added with addHeader stay on every later
 * request from the same instance.
 */
package app.transfer;

import android.content.Context;

import com.samsung.android.knox.wkes.security.CloudMDMSecurity;
import com.squareup.okhttp.Call;
import app.net.http.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import app.logging.Logger;
import app.security.PinningManager;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class AsyncNetworkClient
{
    public OkHttpClient httpClient = new OkHttpClient();
    public int timeoutMillis = 25000; // 25 seconds
    public Request.Builder requestBuilder;
    public String baseUrl;

    /**
     * Wraps a ResponseCallback so that CloudMDMSecurity.runSecurityCheck runs on the network
     * thread before every failure or response is forwarded to it.
     */
    public static class ForwardingCallback implements Callback
    {
        public ResponseCallback delegate;

        public ForwardingCallback(ResponseCallback delegate)
        {
            this.delegate = delegate;
        }

        @Override
        public void onFailure(Request request, IOException ioException)
        {
            CloudMDMSecurity.runSecurityCheck();

            delegate.onFailure(request, ioException);
        }

        @Override
        public void onResponse(Response response)
        {
            CloudMDMSecurity.runSecurityCheck();

            delegate.onResponse(response);
        }
    }

    public AsyncNetworkClient(String urlString)
    {
        Logger.debug("WKES:AsyncNetworkClient", "Base Constructor : No Mutual Auth");
        // Only a base URL starting with https gets the pinned trust setup; for any other URL, or a
        // null one, OkHttp keeps its default socket factory.
        if (urlString != null && urlString.startsWith("https://"))
        {
            try
            {
                SSLContext sslContext = SSLContext.getInstance("TLS");

                PinningManager pm = PinningManager.getInstance();
                // The pinning keys combine the gateway profile URLs for this URL and the agent
                // URLs, each added only when its source returns non-null.
                ArrayList<String> keys = new ArrayList<String>();
                if (GatewayManager.getInstance().collectProfileUrls(urlString) != null)
                    keys.addAll(GatewayManager.getInstance().collectProfileUrls(urlString));
                if (MdmManager.getInstance().getAgentUrls() != null)
                    keys.addAll(MdmManager.getInstance().getAgentUrls());
                sslContext.init(null, pm.getTrustManagers(urlString, keys, GatewayManager.getInstance().getPinnedCertificates()), null);

                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                httpClient.setSslSocketFactory(sslSocketFactory);
            }
            catch (NoSuchAlgorithmException | KeyManagementException e)
            {
                // On either exception the error is only printed, and construction goes on with
                // OkHttp's default socket factory.
                e.printStackTrace();
            }
        }
        httpClient.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());

        // timeoutMillis is read here once, so changing the field after construction does not alter
        // the client's 25-second connect and read timeouts.
        httpClient.setConnectTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
        httpClient.setReadTimeout(timeoutMillis, TimeUnit.MILLISECONDS);

        // Restrict the client to HTTP/1.1
        httpClient.setProtocols(Collections.unmodifiableList(java.util.Collections.singletonList(Protocol.HTTP_1_1)));

        requestBuilder = new Request.Builder();

        requestBuilder.header("Accept", "application/json");

        requestBuilder.header("User-Agent", ServerUtils.USER_AGENT);

        baseUrl = urlString;
    }

    public void addHeader(String key, String value)
    {
        requestBuilder.header(key, value);
    }

    public void get(String path, Map<String, String> parameters, ResponseCallback callback)
    {
        Logger.debug("WKES:" + "AsyncNetworkClient", "URL: " + buildUrl(path));

        // parse returns null for an invalid URL; in that case nothing is sent and the callback is
        // never invoked.
        HttpUrl httpUrl = HttpUrl.parse(buildUrl(path));

        if (httpUrl != null)
        {
            HttpUrl.Builder httpUrlBuilder = httpUrl.newBuilder();

            if (parameters != null)
            {
                for (Map.Entry<String, String> param : parameters.entrySet())
                {
                    httpUrlBuilder = httpUrlBuilder.addQueryParameter(param.getKey(), param.getValue());
                }
            }

            // get() also drops any body that an earlier post left on the shared builder.
            requestBuilder.url(httpUrlBuilder.build()).get();

            Request request = requestBuilder.build();

            Call call = httpClient.newCall(request);

            // enqueue returns at once, and the result arrives later on an OkHttp worker thread.
            call.enqueue(new ForwardingCallback(callback));

            Logger.info("WKES:" + "AsyncNetworkClient", "Get request sent: " + buildUrl(path));
        }
    }

    public void post(String path, String json, ResponseCallback callback)
    {
        requestBuilder.url(buildUrl(path));
        requestBuilder.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json));

        Request request = requestBuilder.build();

        Call call = httpClient.newCall(request);
        call.enqueue(new ForwardingCallback(callback));

        Logger.info("WKES:" + "AsyncNetworkClient", "Post request sent: " + buildUrl(path));
    }

    public final String buildUrl(String segment)
    {
        return baseUrl + segment;
    }

    public AsyncNetworkClient(String url, Context context, String pk_alias, String pw)
    {
        this(url);
    }

}
