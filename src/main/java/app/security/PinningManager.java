/*
 * Fetches a per-host list of pinned certificates from a pinning server, stores it in shared
 * preferences, and builds trust managers that accept a TLS server only when its platform-validated
 * leaf key matches one of those pins. queryServer sends a single GET on a dedicated HandlerThread.
 * Its socket factory trusts only chains anchored at a certificate read from the app assets, and
 * the caller blocks on a ConditionVariable until the worker writes the result into the static
 * structure field. queryAndSaveCertificates queries only while that field is null, then saves the
 * result as Base64-encoded JSON. getTrustManagers reads the field, or the stored copy when the
 * field is empty, and matches the target host:port against each entry's URL. It falls back to
 * caller-supplied host and certificate lists and wraps the pins in a CustomTrustManager. The
 * static structure is shared by every instance, and the constructor resets it to null.
 */
package app.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.X509TrustManagerExtensions;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.samsung.android.knox.wkes.security.PinningResponseStructure;
import com.samsung.android.knox.wkes.security.ResponseData;
import com.squareup.okhttp.Protocol;

import app.logging.LogChunker;
import app.logging.DeviceUtils;
import app.logging.Logger;
import app.fentenex.context.ContextHolder;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.tls.OkHostnameVerifier;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PinningManager {

    // asset name of the main pinning server certificate
    public static final String pemFileName = !DeviceUtils.isEngBuild()
            ? "MAIN_PINNING_SERVER_CERT_PROD.pem"
            : "MAIN_PINNING_SERVER_CERT_STAGE.pem";

    /**
     * Filled by getInstance on its first call, with no locking. The public constructor can still
     * create further instances, and all of them share the static structure.
     */
    public static PinningManager instance = null;
    /**
     * Cached result of the last pinning query. The query worker sets it, setting it to null on any
     * caught failure, and the constructor clears it. While it is non-null,
     * queryAndSaveCertificates skips the network and getTrustManagers skips shared preferences.
     */
    public static PinningResponseStructure structure = null;
    /**
     * Created closed for each queryServer call. The worker opens it when it finishes, and the
     * calling thread blocks on it until then.
     */
    public ConditionVariable queryLock = null;
    /**
     * Worker thread for one query. queryServer creates and starts it, then quits it and sets it
     * back to null once the block returns.
     */
    public HandlerThread pinThread = null;

    /**
     * getPemFileName
     * @return the top level pinning certificate file name
     */
    public static String getPemFileName() {
        return pemFileName;
    }

    /**
     * parseCertificate
     * @param _certStr the certificate string in PEM format
     * @return X509Certificate
     */
    public static X509Certificate parseCertificate(final String _certStr) {
        // Delegates to pemToX509, so a null or unparseable string gives null rather than an
        // exception.
        return pemToX509(_certStr);
    }


    /**
     * getInstance
     * @return PinningManager
     */
    public static PinningManager getInstance() {
        Logger.debug("WKES:Pinning", "@getInstance");

        if (instance == null) {
            instance = new PinningManager();
        }

        return instance;
    }

    public PinningManager() {
        Logger.debug("WKES:Pinning", "@Pinning constructor");
        // Clearing the static cache here affects every caller. The next getTrustManagers falls
        // back to shared preferences, and the next queryAndSaveCertificates goes to the network
        // again.
        structure = null;
    }

    /**
     * pemToX509
     * @param _certStr .pem certificate features in plain text format
     * @return X509Certificate, to be used by Trust Manager
     */
    public static X509Certificate pemToX509(final String _certStr) {
        Logger.debug("WKES:Pinning", "@pemToX509");

        // A null input is logged and returns null before decodePem is reached.
        if (_certStr == null) {
            Logger.error("WKES:Pinning", "@pemToX509 - Cert String is Null!");
            return null;
        }

        X509Certificate x509Cert = null;

        try {
            final CertificateFactory certGen = CertificateFactory.getInstance("X.509");
            // decodePem looks only at the first line. This is why callers strip newlines from
            // certificates before storing or pinning them.
            final byte[] certBuff = decodePem(_certStr);

            if (certBuff != null) {
                x509Cert = (X509Certificate) certGen.generateCertificate(new ByteArrayInputStream(certBuff));
            }
        } catch (Throwable e) {
            Logger.debug("WKES:Pinning", "@pemToX509 - Exception: " + e.getMessage());
            e.printStackTrace();
            return null;
        }

        return x509Cert;
    }

    /**
     * decodePem
     * @param pem certificate in PEM format, on a single line
     * @return the decoded certificate bytes, or null if the input has no line
     * @throws IOException
     */
    public static byte[] decodePem(final String pem) throws IOException {
        // Only the first line is decoded. For example, "-----BEGIN CERTIFICATE-----<body>-----END
        // CERTIFICATE-----" loses its header prefix, is cut at the footer, and leaves "<body>" to
        // trim and decode.
        final BufferedReader reader = new BufferedReader(new StringReader(pem));
        final String l = reader.readLine();

        // An empty string has no first line, so readLine returns null and this method returns
        // null. pemToX509 then also returns null.
        if (l != null) {
            String s = l;

            if (s.startsWith("-----BEGIN CERTIFICATE-----")) {
                s = s.substring("-----BEGIN CERTIFICATE-----".length());
            }

            // Everything from the first footer marker onward is dropped, including any text that
            // follows it.
            if (s.endsWith("-----END CERTIFICATE-----") || s.contains("-----END CERTIFICATE-----")) {
                s = s.substring(0, s.indexOf("-----END CERTIFICATE-----"));
            }

            // Invalid Base64 throws IllegalArgumentException, which pemToX509 catches and turns
            // into null.
            return Base64.decode(s.trim(), Base64.DEFAULT);
        } else {
            return null;
        }
    }

    /**
     * getTrustManagers
     * @param targetServerUrl url of the target host server
     * @return A custom trust manager that has specific certificates for the target host server
     */
    public TrustManager[] getTrustManagers(final String targetServerUrl, List<String> umcHosts, List<String> umcCerts) {
        Logger.debug("WKES:Pinning", "@getTrustManagers");

        // Uses the in-memory result when a query has already filled it; otherwise it parses the
        // stored copy on every call. readPinnedCerts returns null when nothing is stored, and its
        // parse errors are not caught here.
        PinningResponseStructure _structure = structure == null ? readPinnedCerts() : structure;
        List<String> pinnedCerts = null;
        String _targetServerUrl = toHostWithPort(targetServerUrl);
        Logger.debug("WKES:Pinning", "@getTrustManagers - " + _targetServerUrl);

        if (_structure != null) {
            for (ResponseData data : _structure.getData()) {
                // The match is a substring test: an entry URL such as "host:443/x" matches
                // "host:443". The first matching entry wins, and its CA list is copied into a new
                // list for the trust manager.
                if (data != null && data.URL != null && data.URL.contains(_targetServerUrl)) {
                    pinnedCerts = new ArrayList<>(data.CA);
                    break;
                }
            }
        }
        else {
            Logger.debug("WKES:Pinning", "@getTrustManagers - pinned cert store has not been formed yet!");
        }

        // UMC CASE - if url is not found in the MPS response
        if (pinnedCerts == null) {
            Logger.debug("WKES:Pinning", "@getTrustManagers - UMC CASE - if url is not found in the MPS response");

            // This fallback needs the exact host:port string to be in umcHosts, since it uses list
            // equality rather than substring matching. Each certificate gets its markers respaced
            // and its newlines removed. For example,
            // "-----BEGINCERTIFICATE-----\n<body>\n-----ENDCERTIFICATE-----" becomes the
            // single-line "-----BEGIN CERTIFICATE-----<body>-----END CERTIFICATE-----" that
            // decodePem expects.
            if (umcHosts != null && !umcHosts.isEmpty() && umcHosts.contains(_targetServerUrl)) {
                if (umcCerts != null && !umcCerts.isEmpty()) {
                    pinnedCerts = new ArrayList<String>();
                    for (String cert : umcCerts) {
                        pinnedCerts.add(cert.replace("-----BEGINCERTIFICATE-----", "-----BEGIN CERTIFICATE-----").replace("-----ENDCERTIFICATE-----", "-----END CERTIFICATE-----").replace("\n", ""));
                    }
                }
                else {
                    // A listed host with no certificates makes the whole method return null
                    // instead of an array, so callers must handle null. A host that is not listed
                    // falls through with no pins.
                    return null;
                }
            }
        }

        // One-element array, in the form SSLContext.init takes.
        TrustManager[] trustManagers = new TrustManager[1];

        if (pinnedCerts == null) {
            Logger.info("WKES:Pinning", "@getTrustManagers - no pinned certificate found for : " + _targetServerUrl);
            Logger.info("WKES:Pinning", "@getTrustManagers - strict mode applied for : " + _targetServerUrl);

            // With a null pin list, CustomTrustManager rejects every server chain.
            trustManagers[0] = new CustomTrustManager(_targetServerUrl, null);
        }
        else {
            Logger.info("WKES:Pinning", "@getTrustManagers - found pinned certificates for : " + _targetServerUrl);

            trustManagers[0] = new CustomTrustManager(_targetServerUrl, pinnedCerts);
        }

        Logger.debug("WKES:Pinning", "@getTrustManagers - done");

        return trustManagers;
    }

    /**
     * Queries the pinning server for the pinned certificates, blocking until the query finishes
     * @return PinningResponseStructure
     */
    public final PinningResponseStructure queryServer() {
        Logger.debug("WKES:Pinning", "@query");

        // Each call builds a new client with 30-second connect and read timeouts and HTTP/1.1
        // only.
        final OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(30 * 1000L, TimeUnit.MILLISECONDS);
        client.setReadTimeout(30 * 1000L, TimeUnit.MILLISECONDS);

        client.setProtocols(Collections.unmodifiableList(Collections.singletonList(Protocol.HTTP_1_1)));

        Logger.debug("WKES:Pinning", "@query - adding interceptor");
        // The interceptor only logs request and response details and passes the response through
        // unchanged.
        client.interceptors().add(new LoggingInterceptor());

        // The host is chosen by the China-country flag first and the eng-build flag second. The
        // same China-country flag also decides which asset certificate the trust check below
        // reads.
        String pinningServerUrl = DeviceUtils.isChinaCountry()
                ? !DeviceUtils.isEngBuild() ? "https://cn-main.example" : "https://cn-test.example"
                : !DeviceUtils.isEngBuild() ? "https://intl-main.example" : "https://intl-test.example";

        final String url = pinningServerUrl + "/service/umc/leafcert";
        Logger.info("WKES:Pinning", "@query - url : " + url);

        // check MPS server certificate against the main pinning certificate from the assets
        final TrustManager[] trustAllCerts = new TrustManager[] {
            new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) { Logger.debug("WKES:Pinning", "--check CLIENT Trusted--"); }

                @Override
                public void checkServerTrusted(final X509Certificate[] chain, String authType) throws CertificateException {
                    // A chain passes only if platform path validation succeeds against a key store
                    // whose single trust anchor is the asset certificate. The system CA store is
                    // not used for this check. Every failure below ends the handshake.
                    Logger.debug("WKES:Pinning", "--check SERVER Trusted--");

                    // first, read MPS server cert
                    final Context context = ContextHolder.getAppContext();
                    // The asset's lines are joined with no separator, which produces the
                    // single-line PEM form that decodePem can read.
                    String mainCertStr = "";
                    InputStream is = null;
                    StringBuilder sb = null;
                    String line = null;
                    BufferedReader reader = null;
                    try {
                        final String pemFileName = DeviceUtils.isChinaCountry() ? "MAIN_PINNING_SERVER_CERT_CN.PEM" : getPemFileName();
                        is = context.getAssets().open(pemFileName);
                        reader = new BufferedReader(new InputStreamReader(is));
                        sb = new StringBuilder();
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }

                        mainCertStr = sb.toString();
                    } catch (Throwable e) {
                        Logger.debug("WKES:Pinning", "Caught exception while reading the MAIN PINNING SERVER CERT : " + e.getMessage());
                        e.printStackTrace();

                        // A missing or unreadable asset fails the handshake instead of letting it
                        // go ahead.
                        throw new CertificateException("Failed to read main pinning cert");
                    } finally {
                        // The reader is closed first and then the stream; failures while closing
                        // are ignored.
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e1) { }
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e1) { }
                        }
                    }

                    // secondly, convert MPS main cert to X509
                    final X509Certificate mainX509 = parseCertificate(mainCertStr);
                    // parseCertificate returns null when the asset is empty, is not single-line
                    // PEM, or does not hold an X.509 certificate.
                    if (mainX509 == null) {
                        Logger.debug("WKES:Pinning", "Fail converting the main pem cert to X509!");

                        throw new CertificateException("Failed to convert main pem to X509!");
                    }

                    // thirdly, make sure the server provides a chain
                    if (chain.length == 0) {
                        Logger.debug("WKES:Pinning", "--check SERVER Trusted-- ...... SERVER DOES NOT PROVIDE A CERTIFICATE CHAIN!");
                        // This check sits outside the try below, so an empty chain surfaces as
                        // IllegalArgumentException rather than CertificateException.
                        throw new IllegalArgumentException("This server does not provide a certificate chain");
                    }

                    // check against a key store holding only the main pinning cert
                    try {
                        Logger.debug("WKES:Pinning", "--check SERVER Trusted-- ...... performing customary SSL/TLS checks...");
                        final TrustManagerFactory tmf =  TrustManagerFactory.getInstance("X509");
                        final KeyStore tmfStore = KeyStore.getInstance("BKS");
                        // load(null, null) starts an empty key store. With one entry added,
                        // tmf.init makes that certificate the only trust anchor.
                        tmfStore.load(null, null);
                        tmfStore.setCertificateEntry("THE_MASTER_ALIAS", mainX509);
                        tmf.init(tmfStore);
                        for (TrustManager trustManager : tmf.getTrustManagers()) {
                            // Every trust manager the factory returns must accept the chain for
                            // this URL. The validated chain it returns is not used here.
                            new X509TrustManagerExtensions((X509TrustManager) trustManager).checkServerTrusted(chain,
                                authType, url);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        Logger.debug("WKES:Pinning", "--check SERVER Trusted-- exception when performing customary SSL/TLS check! : " + e.getMessage());
                        Logger.debug("WKES:Pinning", "--check SERVER Trusted-- ...... SERVER IS NOT TRUSTED! failed customary SSL/TLS check!");

                        // Errors from key store setup and from validation are both reported as one
                        // CertificateException.
                        throw new CertificateException("Server certificate does not pass SSL/TLS check");
                    }

                    Logger.debug("WKES:Pinning", "--check SERVER Trusted-- ...... SERVER IS TRUSTED");
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    Logger.debug("WKES:Pinning", "--getAcceptedIssuers--");
                    return new X509Certificate[0];
                }
            }
        };

        try {
            final SSLContext sc = SSLContext.getInstance("TLS");
            // Null key managers and a null SecureRandom mean the defaults are used; trust comes
            // only from the array above.
            sc.init(null, trustAllCerts, null);
            final SSLSocketFactory ssf = sc.getSocketFactory();
            // The hostname is still checked against the certificate, separately from the trust
            // manager.
            client.setHostnameVerifier(OkHostnameVerifier.INSTANCE);
            client.setSslSocketFactory(ssf);
        } catch (Throwable e) {
            e.printStackTrace();
            Logger.debug("WKES:Pinning", "@query - exception : " + e.getMessage());
            return null;
        }

        // A new thread is normally created here, because the end of every query sets pinThread
        // back to null.
        if (pinThread == null) {
            pinThread = new HandlerThread("Pin getter");
        }

        pinThread.start();
        // The ConditionVariable is created closed before the task is posted, so block() below
        // waits until the worker opens it.
        this.queryLock = new ConditionVariable(false);

        // getLooper waits until the started thread has its looper ready, so the handler posts onto
        // a live queue.
        new Handler(pinThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.debug("WKES:Pinning", "@query - querying with OKHTTP....");

                    Request.Builder builder = new Request.Builder();
                    builder.url(url);
                    builder.get();
                    Request request = builder.build();

                    // The call runs synchronously on the worker thread, and the TLS handshake uses
                    // the trust manager above. A rejected certificate or a network error throws,
                    // and the catch below clears structure.
                    Response response = client.newCall(request).execute();
                    String desc = "@query - Null Response !";

                    if (response != null) {
                        final int code = response.code();
                        final boolean successful = response.isSuccessful();
                        Logger.debug("WKES:Pinning", "@query - code : " + code);
                        Logger.debug("WKES:Pinning", "@query - successful? : " + successful);

                        // A non-successful status code leaves structure unchanged; only the log
                        // message differs.
                        if (successful) {
                            String body = response.body().string();
                            Logger.debug("WKES:Pinning", "@onSuccess - queryAndSaveCertificates");
                            Logger.debug("WKES:Pinning", "@onSuccess - deserializing....");

                            Gson gson = new GsonBuilder()
                                    .serializeNulls()
                                    .setPrettyPrinting()
                                    .disableHtmlEscaping()
                                    .create();

                            try {
                                // A JSON body that fails to parse sets the shared cache to null
                                // instead of leaving an earlier value in place.
                                structure = gson.fromJson(body, PinningResponseStructure.class);
                            } catch (Throwable e) {
                                Logger.debug("WKES:Pinning", "@onSuccess, got exception during deserializing object");
                                e.printStackTrace();
                                structure = null;
                            }

                            desc = "@onSuccess - deserializing....done";
                        } else {
                            desc = "@onFailure - queryAndSaveCertificates";
                        }
                    }

                    Logger.debug("WKES:Pinning", desc);

                } catch (Throwable e) {
                    Logger.debug("WKES:Pinning", "@query - got exception : " + e.getMessage());
                    structure = null;
                    e.printStackTrace();
                }

                // The lock is opened after the catch, so the caller is released both on success
                // and after any caught Throwable.
                queryLock.open();
            }
        });

        // There is no timeout on the wait itself; the client's connect and read timeouts bound the
        // network phases.
        queryLock.block();
        // Quitting stops the worker's looper, and clearing the field makes the next query build a
        // new thread.
        pinThread.quit();
        pinThread = null;
        Logger.debug("WKES:Pinning", "@query - done");

        // Returns the shared field, which is null after any caught failure.
        return structure;
    }

    /**
     * queryAndSaveCertificates
     * public sync function that queries the pins, if not yet loaded, and persists them to shared preferences
     * @return false if the query returned no response, true otherwise
     */
    public synchronized boolean queryAndSaveCertificates() {
        Logger.debug("WKES:Pinning", "@queryAndSaveCertificates");
        boolean success = true;
        // The network is used only while the cache is empty. Once the cache is set, the method
        // returns true without saving again. savePinnedCerts' own result is ignored, so a response
        // with an empty data list still reports true.
        if (structure == null) {
            final PinningResponseStructure queryResult = queryServer();
            if (queryResult != null) {
                savePinnedCerts(queryResult);
            } else {
                Logger.debug("WKES:Pinning", "@queryAndSaveCertificates - response is null!");
                success = false;
            }
        }

        Logger.debug("WKES:Pinning", "@queryAndSaveCertificates - done");
        return success;
    }

    /**
     * readPinnedCerts
     * @return PinningResponseStructure contains pinned certs, read from persistence
     */
    public final PinningResponseStructure readPinnedCerts() {
        Logger.debug("WKES:Pinning", "@readPinnedCerts");

        final Context context = ContextHolder.getAppContext();
        // The "pintrust" file and "shelf" key must match savePinnedCerts. The empty default means
        // nothing has been stored yet.
        final SharedPreferences sharedPreferences = context.getSharedPreferences("pintrust", Context.MODE_PRIVATE);
        final String val = sharedPreferences.getString("shelf", "");

        if (val.equals("")) {
            Logger.debug("WKES:Pinning", "@readPinnedCerts - done. Null.");
            return null;
        }

        // Reverses savePinnedCerts: Base64 decoding with NO_WRAP, then JSON. Both directions use
        // the platform default charset.
        final String decoded = new String(Base64.decode(val, Base64.NO_WRAP));
        if (DeviceUtils.isEngBuild()) {
            // The full decoded content is logged in chunks, and only on eng builds.
            LogChunker.debugChunked("WKES:Pinning", "@readPinnedCerts : " + decoded);
        }

        final Gson gson = new GsonBuilder()
                .serializeNulls()
                .setPrettyPrinting()
                .disableHtmlEscaping()
                .create();

        // Gson parse errors are not caught here and reach the caller, which includes
        // getTrustManagers.
        final PinningResponseStructure data = gson.fromJson(decoded, PinningResponseStructure.class);
        Logger.debug("WKES:Pinning", "@readPinnedCerts - done");
        return data;
    }

    /**
     * toHostWithPort
     * @param targetServerUrl url of the target host server, may or may not contain port
     * @return string representation of passed in url, with appended port, if it does not already contain port
     */
    public final String toHostWithPort(final String targetServerUrl) {
        // A null input is returned unchanged.
        if (targetServerUrl != null) {
            String url = targetServerUrl;
            String port = null;

            if (url.startsWith("http") || url.startsWith("https")) {
                if (url.startsWith("https://")) {
                    url = url.replace("https://", "");
                }
                else if (url.startsWith("http://")) {
                    url = url.replace("http://", "");
                }

                // discard anything after hostname
                url = url.split("/")[0];

                if (!url.contains(":")) {
                    port = ":443";
                }
                else {
                    Logger.debug("WKES:Pinning", "server url is already with a port");
                }
            }
            else {
                if (url.startsWith("ftps://")) {
                    url = url.replace("ftps://", "");
                } else if (url.startsWith("ftp://")) {
                    url = url.replace("ftp://", "");
                }

                // discard anything after hostname
                url = url.split("/")[0];

                if (!url.contains(":")) {
                    port = ":21";
                }
                else {
                    Logger.debug("WKES:Pinning", "ftp server url is already with a port");
                }
            }

            // A colon anywhere in the host part counts as an existing port, so no default is
            // added.
            return port != null ? url + port : url;
        }

        return targetServerUrl;
    }


    /**
     * savePinnedCerts
     * @param structure object containing server list which contains CAs represented as PEM string
     * @return boolean result of operation
     */
    public final boolean savePinnedCerts(PinningResponseStructure structure) {

        // The parameter hides the static field of the same name. This method writes only
        // preferences and never updates the in-memory cache.
        Logger.debug("WKES:Pinning", "@savePinnedCerts");
        final Gson gson = new GsonBuilder()
                .serializeNulls()
                .setPrettyPrinting()
                .disableHtmlEscaping()
                .create();


        List<ResponseData> l = structure.getData();
        boolean saveResult = false;

        if (!l.isEmpty()) {
            for (ResponseData el : l) {
                final ArrayList<String> trimmedCerts = new ArrayList<String>();
                for (String cert : el.CA) {
                    // Trimming and removing newlines turns each PEM into a single line that
                    // decodePem can read. For example, "-----BEGIN
                    // CERTIFICATE-----\n<body>\n-----END CERTIFICATE-----\n" becomes one line.
                    trimmedCerts.add(cert.trim().replaceAll("\n", ""));
                }

                // The lists are replaced on the caller's object, so the structure passed in keeps
                // the trimmed certificates.
                el.CA = trimmedCerts;
            }


            // The data is stored as JSON encoded in Base64 without line wrapping; readPinnedCerts
            // decodes it the same way.
            final String val = Base64.encodeToString(gson.toJson(structure).getBytes(), Base64.NO_WRAP);
            // persist the results to shared preferences
            Context c = ContextHolder.getAppContext();
            SharedPreferences s = c.getSharedPreferences("pintrust", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = s.edit();
            editor.putString("shelf", val);
            // apply() updates the in-memory preferences at once and writes to disk asynchronously,
            // so true is returned before the write finishes.
            editor.apply();
            saveResult = true;
        } else {
            // An empty list does not overwrite what was stored earlier.
            Logger.debug("WKES:Pinning", "@savePinnedCerts - not saving since data is empty");
            saveResult = false;
        }

        Logger.debug("WKES:Pinning", "@savePinnedCerts - saveResult : " + saveResult);
        return saveResult;
    }

    /**
     * Trust manager for one host. A server chain must first pass validation against the platform's
     * default trusted CAs. Then the leaf of the validated chain must have a public key equal to
     * the key of at least one pinned certificate.
     */
    public static class CustomTrustManager implements X509TrustManager {
        public String endpointUrl = null;
        /**
         * Pins are single-line PEM strings, parsed again on every check. Entries that fail to
         * parse are skipped.
         */
        public List<String> pinnedCerts;

        public CustomTrustManager(final String endpointUrl, List<String> pinnedCerts) {
            this.endpointUrl = endpointUrl;
            // The constructor stores the list reference it is given; getTrustManagers always
            // passes a list it built itself.
            this.pinnedCerts = pinnedCerts;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
            // Client chains are never rejected; this method only logs.
            Logger.debug("WKES:Pinning", "CustomTrustManager[endpointUrl:" + endpointUrl + "] --check CLIENT Trusted--");
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, String authType) throws CertificateException {
            Logger.debug("WKES:Pinning", "CustomTrustManager[endpointUrl:" + endpointUrl + "] --check SERVER Trusted--");

            // With no pins, every server is rejected before any validation is attempted.
            if (pinnedCerts == null || pinnedCerts.isEmpty()) {
                Logger.debug("WKES:Pinning", "CustomTrustManager[endpointUrl:" + endpointUrl + "] --check SERVER Trusted-- SERVER IS NOT TRUSTED. NO CERT FOR " + endpointUrl);
                throw new CertificateException("[pinning]No trusted certificate for : " + endpointUrl);
            }

            if (chain.length == 0) {
                Logger.debug("WKES:Pinning", "CustomTrustManager[endpointUrl:" + endpointUrl + "] --check SERVER Trusted-- ...... SERVER DOES NOT PROVIDE A CERTIFICATE CHAIN!");
                throw new IllegalArgumentException("[pinning]This server does not provide a certificate chain");
            }

            // perform the customary SSL/TLS check against the system trusted certs
            List<X509Certificate> validatedChain = null;
            try {
                Logger.debug("WKES:Pinning", "CustomTrustManager[endpointUrl:" + endpointUrl + "] --check SERVER Trusted-- ...... performing customary SSL/TLS checks...");
	            final TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
	            // A null KeyStore makes the factory use the platform's default trusted CAs. If
	            // there are several trust managers, validatedChain holds the result from the last
	            // one.
	            tmf.init((KeyStore) null);
	            for (TrustManager trustManager : tmf.getTrustManagers()) {
	                // The returned chain is the one the platform built and validated, ordered from
	                // the leaf upward. That is why index 0 below is the leaf, even if the server
	                // sent its certificates in a different order.
	                validatedChain = new X509TrustManagerExtensions((X509TrustManager) trustManager).checkServerTrusted(chain,
	                    authType, endpointUrl);
	            }
            }
            catch (Exception e) {
                Logger.debug("WKES:Pinning", "CustomTrustManager[endpointUrl:" + endpointUrl + "] --check SERVER Trusted-- exception when performing customary SSL/TLS check! : " + e.getMessage());
                Logger.debug("WKES:Pinning", "CustomTrustManager[endpointUrl:" + endpointUrl + "] --check SERVER Trusted-- ...... SERVER IS NOT TRUSTED! failed customary SSL/TLS check!");
                throw new CertificateException("[pinning]Server certificate does not pass SSL/TLS check");
            }

            Logger.debug("WKES:Pinning", "WITH LEAF 509");
            if ((validatedChain == null) || (validatedChain.size() == 0)) {
                Logger.debug("WKES:Pinning", "CustomTrustManager[endpointUrl:" + endpointUrl + "] --check SERVER Trusted-- ...... SERVER DOES NOT PROVIDE A CERTIFICATE CHAIN!");
                throw new IllegalArgumentException("[pinning]This server does not provide a certificate chain");
            }

            // compare the leaf certificate's public key with the pinned certificates
            PublicKey chainPubKey = validatedChain.get(0).getPublicKey();
            // Keys are compared with equals, so a pin matches any leaf that shares its public key,
            // whatever the certificate's other fields. A pinned CA certificate matches only if its
            // key is identical to the leaf's key.
            Logger.debug("WKES:Pinning", "Comparing Pub Key");
            boolean pinMatched = false;
            for (final String _pemCert : pinnedCerts) {
                final X509Certificate certX509 = parseCertificate(_pemCert);
                if (certX509 != null) {
                    PublicKey pubKey = certX509.getPublicKey();
                    if (chainPubKey.equals(pubKey)) {
                        pinMatched = true;
                        break;
                    }
                }
            }
            // If no pin matches, the handshake fails with a CertificateException.
            if(!pinMatched) {
                Logger.debug("WKES:Pinning", "CustomTrustManager[endpointUrl:" + endpointUrl + "] --check SERVER Trusted-- ...... SERVER IS NOT TRUSTED!");
                throw new CertificateException("[pinning]This server does not have the correct certificate");
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            Logger.debug("WKES:Pinning", "CustomTrustManager[endpointUrl:" + endpointUrl + "] --getAcceptedIssuers--");
            return new X509Certificate[0];
        }
    }

    /**
     * Application interceptor that logs each request and its response, including the elapsed time.
     * It returns the response unchanged.
     */
    public class LoggingInterceptor implements Interceptor {

        @Override
        public Response intercept(final Interceptor.Chain chain) throws IOException {
            Request request = chain.request();

            long t1 = System.nanoTime();
            Logger.debug("WKES:Pinning", "@intercept -> ======== START request ========");
            Logger.debug("WKES:Pinning", "@intercept request - time : " + t1);
            Logger.debug("WKES:Pinning", "@intercept request - url : " + request.urlString());
            Logger.debug("WKES:Pinning", "@intercept request - on connection : " + chain.connection());
            Logger.debug("WKES:Pinning", "@intercept request - headers : " + request.headers());
            Logger.debug("WKES:Pinning", "@intercept -> ======== END request ========");

            // Errors from proceed propagate to execute() in the query worker, where the catch
            // clears the cache.
            Response response = chain.proceed(request);
            long t2 = System.nanoTime();

            Logger.debug("WKES:Pinning", "@intercept -> ======== START response ========");
            Logger.debug("WKES:Pinning", "@intercept response - time : " + t2);
            // Dividing nanoseconds by 1e6 gives milliseconds as a double; for example, 250000000
            // ns logs as 250.0.
            Logger.debug("WKES:Pinning", "@intercept response - time taken : " + (t2 - t1) / 1e6);
            Logger.debug("WKES:Pinning", "@intercept response - url : " + response.request().urlString());
            Logger.debug("WKES:Pinning", "@intercept response - headers : " + response.headers());
            Logger.debug("WKES:Pinning", "@intercept -> ======== END response ========");

            return response;
        }
    }

}
