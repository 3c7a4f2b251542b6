/*
 * Downloads a URL to a file and reports start, progress and the outcome to a TransferListener.
 * download or fetchHeaders stores the target path, then get or head makes a fresh DownloadCallback
 * with prepareHandler, sets pinned TLS, HTTP/1.1, timeouts and fixed headers on the worker's own
 * client and builder through configureTls, and enqueues the call asynchronously. The callback
 * writes the body to destFile, copies headers named by addTag into extras and sets status and
 * success, which notifyFinished reads later on the starting thread's Looper. addTag and
 * applyHeaders must come before download, since the request is built inside it.
 */
package app.transfer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Call;
import app.net.http.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import app.logging.DeviceUtils;
import app.logging.Logger;
import app.security.PinningManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

@SuppressWarnings("unused")
public class ContentTransferWorker {
    private static String TAG = "WKES:HttpService";

    /**
     * Passed unchanged into every listener call and ContentTransferResponseInfo, so one listener
     * can tell several workers' transfers apart.
     */
    private final long transferId;

    /**
     * One client per worker; configureTls changes its socket factory, protocols and timeouts
     * before each call is created, so those settings reach only this worker's requests.
     */
    OkHttpClient httpClient = null;
    private TransferListener listener = null;
    private DownloadCallback responseHandler = null;
    private String filePath = null;
    /**
     * Derived from filePath in prepareHandler; it is what onResponse writes to by default, what is
     * deleted after any failure, and the path reported under "destFile" on success.
     */
    private File destFile = null;
    /**
     * Stays -1 until a callback stores either the HTTP code or a failure code; the posted runnable
     * reports whatever value is set when it runs.
     */
    private int status = -1;

    private boolean success = false;
    /**
     * One builder for the worker's lifetime, so headers from applyHeaders and configureTls stay on
     * it; header() replaces a header of the same name, which keeps repeated configureTls calls
     * from adding copies.
     */
    private Request.Builder requestBuilder;
    /**
     * The same bundle is handed to setExtras for every outcome, holding the tagged headers and,
     * after a success, the "destFile" path.
     */
    private Bundle extras = new Bundle();
    private List<String> tags = null;

    static {
        MediaType.parse("text/x-markdown; charset=utf-8");
    }


    /**
     * Only the null and negative checks use context; a transferId of 0 is accepted.
     */
    public ContentTransferWorker(final Context context, long transferId, final TransferListener listener) {

        // A failed check throws an unchecked exception with no message, so a worker never exists
        // without a listener or with a negative id.
        if(context == null || transferId <0 || listener == null){
            Logger.debug(TAG, "ContentTransferManager: Invalid Input");
            throw new RuntimeException();
        }

        this.transferId = transferId;
        this.listener = listener;
        httpClient = new OkHttpClient();
        requestBuilder =  new Request.Builder();
    }

    /**
     * Null tags are ignored and duplicates dropped; tags stays null until the first add, and
     * onResponse treats null as no headers requested.
     */
    public void addTag(String tag){
        if(tag ==null)return;

        if(tags==null)
            tags = new ArrayList<>();

        if(!tags.contains(tag)) {
            tags.add(tag);
        }
    }

    /**
     * Description : Public interface to download a file. caller has to ensure that enough disk space is there to download
     * files, else it will be an error.
     *
     * @param filePath : path of the file
     * @param url : http(s) url from where the file should be downloaded
     */
    public void download(final String filePath , final String url) {
        // The path is stored first because get and prepareHandler read the field; on a fresh
        // worker download(null, url) skips the deletion, finds no handler and reports onFailure
        // with status -400 and no onStart.
        this.filePath = filePath;
        get(url);
    }
    /**
     * Description: To Do Get requests to the URL
     *
     * @param url
     */
    private void get(final String url){

        // A null or empty url returns silently: the listener receives neither onStart nor a
        // result.
        if(httpClient ==null || url ==null|| url.isEmpty()) {
            Logger.debug(TAG, "GET: Invalid Input");
            return;
        }

        // Clears any file left at the target path before the new request starts; with no path set
        // nothing is removed.
        if(filePath!=null){
            deleteEarlyFile(url);
        }

        // prepareHandler also stores a new handler in the field, so a later call on this worker
        // without a path reuses this one.
        DownloadCallback responseHandler = prepareHandler();

        // Reached only when no path has ever been set on this worker; the failure is reported
        // directly on the calling thread, not posted.
        if(responseHandler == null){
            Logger.debug(TAG, "mResponseHandler is null");
            if (listener != null) {
                listener.onFailure(new ContentTransferResponseInfo(transferId, -400));
            }
            return;
        }
        // Must run before the request is built, because configureTls also adds headers to
        // requestBuilder.
        configureTls(url);
        // Build a GET request
        requestBuilder.url(url);

        Request request = requestBuilder.build();

        // Runs on the calling thread before the call is enqueued, so onStart always comes before
        // onProgress, onSuccess or onFailure for this transfer.
        listener.onStart(transferId);

        // Add the request to the queue
        Call call = httpClient.newCall(request);

        call.enqueue(responseHandler);
    }

    /**
     * Shares get's handler and TLS setup but sends a HEAD request; a successful reply still goes
     * through onResponse, which opens destFile for writing and copies tagged headers into extras.
     */
    private void head(final String url) {

        DownloadCallback responseHandler;
        responseHandler = prepareHandler();

        configureTls(url);
        // Build a GET request
        requestBuilder.url(url).head();

        Request request = requestBuilder.build();

        // Add the request to the queue
        Call call = httpClient.newCall(request);

        call.enqueue(responseHandler);

    }

    public void fetchHeaders(String url, String filePath){

        this.filePath = filePath;
        head(url);
    }

    /**
     * Returns the field, so with no path set it yields the handler from an earlier download on
     * this instance, or null if there never was one.
     */
    private DownloadCallback prepareHandler(){

        if (this.filePath != null) {

            // A new handler is built on each call, on the calling thread, so its recorded Looper
            // is the one that thread owns.
            this.destFile = new File(this.filePath);
            responseHandler = new DownloadCallback();
        }

        return responseHandler;
    }

    /**
     * Description : Removes a file left at the download path by an earlier download.
     *
     */
    private boolean deleteEarlyFile(String url){
        String file = this.filePath;
        Logger.debug(TAG, "File : " + file);
        File fileToDelete = new File(file);
        // A missing file is not an error; nothing is logged or removed.
        if (fileToDelete.exists()) {
            Logger.debug(TAG, "Deleting early downloaded file: " + fileToDelete.getAbsolutePath());
            fileToDelete.delete();
        }
        return false;

    }

    /**
     * Download call back and callback invocation logic
     */
    private class DownloadCallback implements Callback {

        final Looper looper;

        /**
         * The handler records the Looper of the thread that starts the download; that thread must
         * have a Looper, since notifyFinished posts to it.
         */
        DownloadCallback() {
            looper = Looper.myLooper();
        }

        @Override
        public void onFailure(Request request, IOException e) {
            String msg = e.getMessage();
            Logger.debug(TAG, "Download failure" + msg);
            // 8801 for a certificate pinning failure, -1001 for any other failure
            status = msg != null && msg.startsWith("[pinning]") ? 8801 : -1001;
            // A message such as "[pinning] ..." gives status 8801; "timeout" or a null message
            // gives -1001, and either way the listener gets onFailure.
            success = false;
            // Removes any partial file so a failed transfer leaves nothing at the target path.
            if (destFile != null && destFile.exists()) {
                destFile.delete();
            }
            notifyFinished();
        }

        @Override
        public void onResponse(Response response) throws IOException {

            final Headers responseHeaders = response.headers();

            // Status is stored before the body is read, so it is still reported when writing the
            // file fails.
            status = response.code();

            // isSuccessful covers codes 200 to 299; any other code, such as 404, skips the body
            // entirely and is reported as a failure carrying that code.
            if(response.isSuccessful()) {

                InputStream in = null;
                FileOutputStream fileOutputStream = null;

                try {
                    in = response.body().byteStream();
                    byte[] buf = new byte[4096];
                    long bytesDownloaded = 0;
                    long totalBytes = 0;
                    int bytesRead;
                    // Creates or truncates the target file; it is opened before the length is
                    // known, so even an empty body leaves an empty file.
                    fileOutputStream = new FileOutputStream(getDestFileRaw());
                    totalBytes = response.body().contentLength();
                    // A length of -1 means the size is unknown; the download still runs but no
                    // progress is reported.
                    if (totalBytes == -1) {
                        Logger.error(TAG, "Unknown content length");
                    }
                    while ((bytesRead = in.read(buf)) != -1) {
                        bytesDownloaded += bytesRead;

                        // Runs on the callback's thread, not posted like the final result; with a
                        // 10000-byte body and reads of at most 4096 bytes, totals such as 4096,
                        // 8192 and 10000 of 10000 are reported, each before its chunk is written.
                        if (listener != null && totalBytes != -1) {
                            listener.onProgress(transferId, bytesDownloaded, totalBytes);
                        }

                        // Each chunk is at most 4096 bytes and is flushed straight away.
                        fileOutputStream.write(buf, 0, bytesRead);
                        fileOutputStream.flush();
                    }
                    fileOutputStream.close();
                    success = true;

                    logHeaders(responseHeaders);

                    if (tags == null) {
                        Logger.debug(TAG, "onSuccess:caller not intersted any tags!");
                    } else {

                        // Only headers whose names exactly match a requested tag are copied, case
                        // included; a repeated header name keeps its last value.
                        for (int i = 0; i < responseHeaders.size(); i++) {

                            if (tags.contains(responseHeaders.name(i))) {

                                ContentTransferWorker.this.extras.putString(responseHeaders.name(i), responseHeaders.value(i));
                            }

                        }
                    }

                    // Called after extras is filled, since the posted runnable reads extras when
                    // it runs.
                    notifyFinished();


                } catch (IOException ex) {
                    // Any read, write or close error ends here: a 200 reply whose stream breaks
                    // midway is reported through onFailure with status 200, and the partial file
                    // is removed.
                    ex.printStackTrace();
                    if (destFile != null && destFile.exists()) {
                        destFile.delete();
                    }
                    success = false;
                    notifyFinished();

                } finally {
                    // Runs on every path; closing the output stream again after the close above
                    // has no further effect.
                    if (in != null) in.close();
                    if (fileOutputStream != null) fileOutputStream.close();
                }

            }else {

                // For example a 404 stores status 404, writes no file and reports onFailure; when
                // started by download, a file from an earlier transfer at the same path was
                // already deleted by get.
                Logger.debug(TAG, "Status = " + status);
                logHeaders(responseHeaders);
                success = false;
                notifyFinished();
            }
        }

        private void notifyFinished() {

            // Listener calls run on the recorded Looper's thread, not the network thread, and read
            // success and status when the runnable executes.
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug(TAG, "OnFinish" + success);
                    if (listener != null) {
                        ContentTransferResponseInfo response = new ContentTransferResponseInfo(transferId, status);
                        response.setExtras(extras);
                        if (success) {
                            Logger.debug(TAG, "OnFinish" + destFile.getAbsolutePath() + destFile.length());
                            extras.putString("destFile", destFile.getAbsolutePath());
                            listener.onSuccess(response);
                        } else {
                            listener.onFailure(response);
                        }
                    }
                }
            });
        }

        private void logHeaders(Headers headers){

            // Headers are logged only on engineering builds.
            if(DeviceUtils.isEngBuild()) {
                if (headers != null && headers.size() > 0) {

                    for (int i = 0; i < headers.size(); i++) {

                        Logger.debug(TAG, "name: " + headers.name(i) + " value: " + headers.value(i));
                    }
                }
            }
        }

    }

    /**
     * onResponse writes the body to whatever file this returns.
     */
    protected File getDestFileRaw() {
        // Overriding this moves only where bytes are written; deletion after a failure and the
        // reported "destFile" path still use the destFile field.
        return destFile;
    }

    /**
     * The trusted pin hashes for the url combine both sources; if the SSL context cannot be
     * created or initialised, the socket factory is left as it was, but the protocol, timeouts and
     * headers below are still set.
     */
    private void configureTls(final String url){
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            PinningManager pinningManager = PinningManager.getInstance();

            List<String> hashes = new ArrayList<>();
            // collectProfileUrls is called once for the check and again to add its result; a null
            // from either source adds nothing, so the list handed on can be empty.
            if (GatewayManager.getInstance().collectProfileUrls(url) != null) {
                hashes.addAll(GatewayManager.getInstance().collectProfileUrls(url));
            }
            if (MdmManager.getInstance().getAgentUrls() != null) {
                hashes.addAll(MdmManager.getInstance().getAgentUrls());
            }

            // The trust managers decide which server certificates the handshake accepts for this
            // url; the combined list and the gateway's pinned certificates are their inputs.
            sslContext.init(null, pinningManager.getTrustManagers(url, (ArrayList) hashes, GatewayManager.getInstance().getPinnedCertificates()), null);
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            httpClient.setSslSocketFactory(sslSocketFactory);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        httpClient.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        httpClient.setProtocols(Collections.unmodifiableList(Arrays.asList(Protocol.HTTP_1_1)));
        // 25000 ms, that is 25 seconds.
        httpClient.setConnectTimeout(25000, TimeUnit.MILLISECONDS);
        httpClient.setReadTimeout(25000, TimeUnit.MILLISECONDS);
        // Add SSL related headers
        requestBuilder.header("X-SSL", "X-SSL");
        requestBuilder.header("X-SSL-Client-Verify", "X-SSL-Client-Verify");
        requestBuilder.header("X-SSL-Client-DN", "X-SSL-Client-DN");
        requestBuilder.header("X-SSL-Client-CN", "X-SSL-Client-CN");
        requestBuilder.header("X-SSL-Issuer", "X-SSL-Issuer");
        requestBuilder.header("X-SSL-Client-NotBefore", "X-SSL-Client-NotBefore");
        requestBuilder.header("X-SSL-Client-NotAfter", "X-SSL-Client-NotAfter");
    }

    /**
     * Call before download so these headers reach the built request; the USER_AGENT entry must be
     * a String or the cast throws, and headers must not be null.
     */
    void applyHeaders(Map<String, Object> container,
                      Map<String, String> headers) {

        final String USER_AGENT = "USER_AGENT";
        String userAgent = (String) container.get(USER_AGENT);
        if (userAgent != null) {
            requestBuilder.header("User-Agent", userAgent);
        } else {
            Logger.error(TAG, "No user agent to set!");
        }

        // The map is applied after the user agent, so an entry keyed "User-Agent" replaces the
        // value taken from container.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            requestBuilder.header(entry.getKey(), entry.getValue());
        }
    }

}
