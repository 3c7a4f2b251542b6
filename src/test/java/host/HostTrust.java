/*
 * Registers a JCA provider whose X509 TrustManagerFactory wraps each trust manager of SunJSSE's
 * PKIX factory. Initialization goes straight to PKIX. The wrapper adds a three-argument
 * checkServerTrusted that runs the ordinary check and returns the chain. AppHost.boot inserts the
 * provider first, so TrustManagerFactory.getInstance("X509") finds it ahead of SunJSSE.
 */
package host;

import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

/**
 * The host's part of Android's TLS that the JVM lacks: Android's "X509" trust managers also check
 * a chain for a host name and return it (what X509TrustManagerExtensions calls). This provider
 * gives such trust managers over the JVM's PKIX ones (and so over -Djavax.net.ssl.trustStore).
 */
public final class HostTrust extends Provider {
    public HostTrust() {
        super("HostTrust", "1.0", "Android-style X509 trust managers over the JVM's PKIX");
        // The JCA instantiates the factory by class name through its public no-argument
        // constructor.
        put("TrustManagerFactory.X509", Factory.class.getName());
    }

    public static final class Factory extends TrustManagerFactorySpi {
        private final TrustManagerFactory pkix;

        public Factory() throws Exception {
            // Naming SunJSSE makes the delegate always the JVM's own PKIX, never another
            // provider's.
            pkix = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        }

        @Override
        protected void engineInit(KeyStore store) throws java.security.KeyStoreException {
            pkix.init(store);
        }

        @Override
        protected void engineInit(ManagerFactoryParameters params) throws java.security.InvalidAlgorithmParameterException {
            pkix.init(params);
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            TrustManager[] managers = pkix.getTrustManagers();
            for (int i = 0; i < managers.length; i++) {
                // Each element is replaced in place; the cast holds for SunJSSE's PKIX managers.
                managers[i] = new HostTrustManager((X509TrustManager) managers[i]);
            }
            return managers;
        }
    }

    public static final class HostTrustManager implements X509TrustManager {
        private final X509TrustManager delegate;

        HostTrustManager(X509TrustManager delegate) {
            this.delegate = delegate;
        }

        public List<X509Certificate> checkServerTrusted(X509Certificate[] chain, String authType, String host)
                throws CertificateException {
            // The host name is not checked: trust is decided exactly as in the two-argument check.
            delegate.checkServerTrusted(chain, authType);
            // The chain comes back as given, not rebuilt to a root.
            return Arrays.asList(chain);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }
    }
}
