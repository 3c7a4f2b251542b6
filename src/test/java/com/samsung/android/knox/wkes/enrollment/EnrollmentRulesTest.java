/*
 * Unit-level rules behind bulk enrollment, each test building its own inputs instead of running a
 * whole flow. They cover carrier and country filters, which profiles ProfileManager keeps, and how
 * GatewayManager gathers profile URLs and reads nonce answers. They also cover how GslbManager
 * turns lookup endpoints into stored URLs, certificate pinning, credential splitting, request
 * order in AsyncNetworkClient, and masking of secrets before responses are logged. A test that
 * flips the static useV3Api flag resets it right after use.
 */
package com.samsung.android.knox.wkes.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.samsung.android.knox.wkes.core.Core;
import com.samsung.android.knox.wkes.models.bulk.AuthorizedLists;
import com.samsung.android.knox.wkes.models.gateway.ProfileContainer;
import com.samsung.android.knox.wkes.security.SecurityUtils;
import com.samsung.android.knox.wkes.server.NetworkOperation;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.logging.GsonHolder;
import app.security.PinningManager;
import app.transfer.AsyncNetworkClient;
import app.transfer.GatewayManager;
import app.transfer.GslbManager;
import app.transfer.ResponseCallback;
import app.transfer.ServerUtils;
import host.AppHost;
import profile.ProfileManager;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentRulesTest {
    /**
     * Three profiles in a fixed order that the URL list check below relies on. Only c has a
     * primary service and a pinned certificate, and only b uses the PROXY scheme.
     */
    private static final String PROFILES = "{\"elements\":["
            + "{\"id\":\"a\",\"bulkEnrollment\":{\"serviceType\":\"be\",\"deviceOwner\":true},"
            + "\"authentication\":{\"scheme\":\"NO_AUTH\"},\"management\":{\"service\":{\"href\":\"https://mdm-a.example/x\"}}},"
            + "{\"id\":\"b\",\"bulkEnrollment\":{\"serviceType\":\"KC\"},\"authentication\":{\"scheme\":\"PROXY\","
            + "\"proxy\":{\"service\":{\"href\":\"https://proxy.example/p\"}}},\"management\":{\"service\":{\"href\":\"https://mdm-b.example\"}}},"
            + "{\"id\":\"c\",\"bulkEnrollment\":{},\"authentication\":{\"scheme\":\"BASIC\"},"
            + "\"management\":{\"service\":{\"href\":\"https://mdm-c.example/c\"},\"primaryService\":{\"href\":\"https://primary.example\"},"
            + "\"pinnedCertificates\":[{\"pem\":\"PEM-C\"}]}}]}";

    /**
     * Parses a fresh container on each call, so no test sees another's changes to it.
     */
    private static ProfileContainer profiles() {
        return GsonHolder.getGson().fromJson(PROFILES, ProfileContainer.class);
    }

    /**
     * The PEM text is passed with line breaks removed, the same form used for the pins below.
     */
    private static X509Certificate cert(String file) throws Exception {
        return PinningManager.parseCertificate(new String(Files.readAllBytes(Paths.get(file))).replace("\n", ""));
    }

    @Test
    public void authorizedListsRules() {
        AuthorizedLists lists = GsonHolder.getGson().fromJson("{\"AvailableCountry\":[\"US\"],\"MeiNotAllowedCountry\":[\"CHN\"],"
                + "\"UnavailableCarrier\":[{\"OverrideAvailableModel\":[\"M2\"]},{\"SalesCode\":\"ABC\",\"OverrideAvailableModel\":[\"M1\"]},"
                + "{\"SalesCode\":\"DEF\"}]}", AuthorizedLists.class);
        // Country matching is exact and case-sensitive, so lowercase us and the unlisted DE are
        // refused.
        assertTrue(lists.isDeviceCountryAllowed("US"));
        assertFalse(lists.isDeviceCountryAllowed("us"));
        assertFalse(lists.isDeviceCountryAllowed("DE"));
        // Sales codes match without regard to case: abc finds ABC, whose override list admits M1.
        assertTrue(lists.isDeviceAllowedByCarrierSalesCode("abc", "M1"));
        // M2 is not in ABC's override list, so it stays blocked; the M2 in the entry without a
        // sales code does not let it through.
        assertFalse(lists.isDeviceAllowedByCarrierSalesCode("ABC", "M2"));
        // A sales code with no entry is allowed whatever the model.
        assertTrue(lists.isDeviceAllowedByCarrierSalesCode("XYZ", "M2"));
        // DEF has no override list, so every model under it is blocked.
        assertFalse(lists.isDeviceAllowedByCarrierSalesCode("DEF", "M1"));
        assertTrue(lists.isDeviceMeiNotAllowedCountry("CHN"));
        // A single * entry admits any country.
        lists.setAvailableCountry(Collections.singletonList("*"));
        assertTrue(lists.isDeviceCountryAllowed("DE"));
    }

    @Test
    public void profileManagerKeepsBulkProfilesNotForADeviceOwner() {
        // Of the three, only c, with neither a service type nor a device-owner flag, is kept.
        List<com.samsung.android.knox.wkes.models.gateway.ProfileInfo> kept = new ProfileManager(profiles().getElements()).getProfiles();
        assertEquals(1, kept.size());
        assertEquals("c", kept.get(0).getId());
    }

    @Test
    public void gatewayCollectsProfileUrlsAndReadsTheNonceAnswer() {
        GatewayManager gateway = new GatewayManager();
        // With no container loaded the result is null, not an empty list.
        assertNull(gateway.collectProfileUrls("mdm-c.example:443"));
        gateway.profileContainer = profiles();
        // Traced here, a gives mdm-a and null, b gives its proxy host in place of mdm-b plus null,
        // and c gives mdm-c and its primary host, each as host:port.
        assertEquals(Arrays.asList("mdm-a.example:443", null, "proxy.example:443", null, "mdm-c.example:443", "primary.example:443"),
                gateway.collectProfileUrls("mdm-c.example:443"));
        // Only c pins a certificate, so a single PEM comes back.
        assertEquals(Collections.singletonList("PEM-C"), gateway.getPinnedCertificates());

        // A JSON body with a nonce keeps the given status and saves both the nonce and the auk.
        assertEquals(401, gateway.parseNonceAndAuk("{\"nonce\":\"n1\",\"auk\":\"k1\"}", 401));
        assertEquals("n1", gateway.getNonce());
        assertEquals("k1", gateway.getAuk());
        // Without a nonce the status becomes 400 and the earlier nonce stays.
        assertEquals(400, gateway.parseNonceAndAuk("{\"auk\":\"k2\"}", 401));
        assertEquals("n1", gateway.getNonce());
        // A body that is not JSON leaves the status as passed in.
        assertEquals(401, gateway.parseNonceAndAuk("not json", 401));

        // Before any segd-api URL is stored here, the device's own country passes through.
        assertEquals("DE", gateway.resolveCountryCode(AppHost.app(), "DE"));
        GslbManager.storeUrl("segd-api", "https://eu-seg.example/v2", AppHost.app());
        // An eu- host maps to EU and a us- host to US, whatever the device country.
        assertEquals("EU", gateway.resolveCountryCode(AppHost.app(), "DE"));
        GslbManager.storeUrl("segd-api", "https://us-seg.example/v2", AppHost.app());
        assertEquals("US", gateway.resolveCountryCode(AppHost.app(), "DE"));
    }

    @Test
    public void gslbStoresEachServiceEndpoint() {
        GslbManager gslb = new GslbManager();
        // Each answer lists an http endpoint before the https one; the stored URL is always built
        // from the https entry, with its port.
        String endpoint = "{\"service\":\"%s\",\"endpoint\":[{\"protocol\":\"http\",\"url\":\"plain.example\",\"port\":80},"
                + "{\"protocol\":\"https\",\"url\":\"%s.example\",\"port\":443}]}";
        gslb.parseEndpoints(String.format(endpoint, "segd-api", "seg"), AppHost.app());
        // segd-api is stored with /v2 appended.
        assertEquals("https://seg.example:443/v2", GslbManager.getStoredUrl(AppHost.app(), "segd-api"));
        // The static V3 flag switches the appended path to /v3, so it is reset at once to keep
        // other tests on /v2.
        SecurityUtils.useV3Api = true;
        gslb.parseEndpoints(String.format(endpoint, "segd-api", "seg3"), AppHost.app());
        SecurityUtils.useV3Api = false;
        assertEquals("https://seg3.example:443/v3", GslbManager.getStoredUrl(AppHost.app(), "segd-api"));
        // umc-cdn is stored with no path.
        gslb.parseEndpoints(String.format(endpoint, "umc-cdn", "cdn"), AppHost.app());
        assertEquals("https://cdn.example:443", GslbManager.getStoredUrl(AppHost.app(), "umc-cdn"));
        // segp-api is stored with /v1 and the call returns 0.
        assertEquals(0, gslb.parseEndpoints(String.format(endpoint, "segp-api", "proxy"), AppHost.app()));
        assertEquals("https://proxy.example:443/v1", GslbManager.getStoredUrl(AppHost.app(), "segp-api"));
        // An unknown service returns -1.
        assertEquals(-1, gslb.parseEndpoints(String.format(endpoint, "other-api", "other"), AppHost.app()));
        // A known service with only an http endpoint also returns -1.
        assertEquals(-1, gslb.parseEndpoints("{\"service\":\"umc-cdn\",\"endpoint\":[{\"protocol\":\"http\",\"url\":\"cdn\",\"port\":80}]}", AppHost.app()));
    }

    @Test
    public void pinningDecodesPemsAndTrustsOnlyThePinnedServerKey() throws Exception {
        AppHost.boot();
        PinningManager pinning = new PinningManager();
        // Without an explicit port the scheme's default is used, 443 for https and 21 for ftp, and
        // the path is dropped.
        assertEquals("seg.example:443", pinning.toHostWithPort("https://seg.example/v2/profiles"));
        assertEquals("seg.example:443", pinning.toHostWithPort("http://seg.example:443/x"));
        assertEquals("ftp.example:21", pinning.toHostWithPort("ftp://ftp.example/f"));
        // A server with its own port keeps it, and the pinned hosts list names it the same way.
        assertEquals("mdm.example:8443", pinning.toHostWithPort("https://mdm.example:8443/x"));
        assertEquals("mdm.example:8443", ServerUtils.normalizeServerUrl("https://mdm.example:8443/x"));
        // Empty PEM text gives null instead of throwing.
        assertNull(PinningManager.decodePem(""));

        X509Certificate server = cert("stubs/standin/server.pem");
        X509Certificate ca = cert("stubs/standin/ca.pem");
        X509Certificate[] chain = {server, ca};
        String serverPem = new String(Files.readAllBytes(Paths.get("stubs/standin/server.pem"))).replace("\n", "");
        String caPem = new String(Files.readAllBytes(Paths.get("stubs/standin/ca.pem"))).replace("\n", "");
        // Pinning the server's own certificate accepts the full chain.
        new PinningManager.CustomTrustManager("seg.example:443", Collections.singletonList(serverPem)).checkServerTrusted(chain, "RSA");
        // Neither missing pins nor pinning only the CA is enough: both must fail with a message
        // starting with [pinning].
        for (List<String> pins : Arrays.asList(null, Collections.singletonList(caPem))) {
            try {
                new PinningManager.CustomTrustManager("seg.example:443", pins).checkServerTrusted(chain, "RSA");
                fail("trusted with pins " + pins);
            } catch (CertificateException expected) {
                assertTrue(expected.getMessage().startsWith("[pinning]"));
            }
        }
        try {
            // The bare server certificate, without its CA, is also accepted when it is the pinned
            // one.
            new PinningManager.CustomTrustManager("seg.example:443", Collections.singletonList(serverPem)).checkServerTrusted(new X509Certificate[] {server}, "RSA");
        } catch (CertificateException unexpected) {
            fail("the chain to the trusted CA was rejected");
        }
    }

    @Test
    public void credentialStringGivesUserAndPassword() {
        // The constructor splits the credential at the colon into a username and password kept in
        // static fields.
        new BulkEnrollmentManager((Core) AppHost.app(), "user:pw", null);
        assertEquals("user", BulkEnrollmentManager.getUsername());
        assertEquals("pw", BulkEnrollmentManager.getPassword());
    }

    @Test
    public void clientSendsAGetAfterAPost() throws Exception {
        AppHost.boot();
        // Index 0 is taken by the certificate query below, so the two client requests land at
        // indices 1 and 2.
        StandInServer server = AppHost.startServer("src/test/resources/enroll/common");
        try {
            assertTrue(PinningManager.getInstance().queryAndSaveCertificates());
            AtomicInteger answers = new AtomicInteger();
            // Both callbacks bump the same counter, so a failure also ends the wait; only the
            // recorded request order is checked.
            ResponseCallback counted = new ResponseCallback(NetworkOperation.GET_PROFILE, null, null) {
                public void onFailure(Request request, IOException e) { answers.incrementAndGet(); }
                public void onResponse(Response response) { answers.incrementAndGet(); }
            };
            AsyncNetworkClient client = new AsyncNetworkClient("https://seg.example");
            client.post("/v1/logs", "{}", counted);
            assertTrue(AppHost.runUntil(() -> answers.get() == 1, 20000));
            // The GET is sent only after the POST's answer, so the order check at the end does not
            // depend on timing.
            client.get("/v2/profiles", null, counted);
            assertTrue(AppHost.runUntil(() -> answers.get() == 2, 20000));
            assertEquals(Arrays.asList("POST /v1/logs", "GET /v2/profiles"), server.requests.subList(1, 3));
        } finally {
            server.stop();
        }
    }

    @Test
    public void responseLogsMaskSecrets() throws Exception {
        JSONObject profiles = new JSONObject("{\"nonce\":\"n\",\"auk\":\"a\",\"elements\":[{\"management\":{}},"
                + "{\"bulkEnrollment\":{\"enterprise\":{\"name\":\"e\"}},\"management\":{\"agents\":[{\"signatures\":[\"s1\",\"s2\"]}]}}]}");
        // nonce, auk, each agent signature and the whole enterprise object become ****, and a
        // profile without these keys is left as it was.
        ResponseCallback.maskEnrollmentFields(profiles);
        assertEquals("{\"nonce\":\"****\",\"auk\":\"****\",\"elements\":[{\"management\":{}},{\"bulkEnrollment\":{\"enterprise\":\"****\"},"
                + "\"management\":{\"agents\":[{\"signatures\":[\"****\",\"****\"]}]}}]}", profiles.toString());
        JSONObject device = new JSONObject("{\"management\":{\"agent\":{\"signatures\":[\"s\"]}},\"licenses\":[{\"key\":\"k\"}]}");
        // For a device answer the agent signatures are masked, and each license object is replaced
        // by a single masked string.
        ResponseCallback.maskLicenseSignatures(device);
        assertEquals("{\"management\":{\"agent\":{\"signatures\":[\"****\"]}},\"licenses\":[\"****\"]}", device.toString());
    }
}
