package almero.connector.commons.api;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.ConnectionConfiguration;
import almero.connector.commons.http.client.RestClientConfigException;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;

/**
 * TLS settings: a trust store file (PKCS12 or JKS) and whether host names are verified.
 */
public final class TrustStoreConfig {
    public static final String TRUSTSTORE_PATH = "connection.truststore.path";
    public static final String TRUSTSTORE_PASSWORD = "connection.truststore.password";
    public static final String VERIFY_HOSTNAME = "connection.ssl.verify_hostname";

    private static final SimpleLogger log = SimpleLogger.of(TrustStoreConfig.class);

    @Nullable
    private final String path;
    @Nullable
    private final String password;
    private final boolean verifyHostname;

    private TrustStoreConfig(@Nullable String path, @Nullable String password, boolean verifyHostname) {
        this.path = path;
        this.password = password;
        this.verifyHostname = verifyHostname;
    }

    /**
     * Null when no trust store path is set and host name verification is not turned off, so
     * callers keep the default TLS setup.
     */
    @Nullable
    public static TrustStoreConfig of(@NotNull ConnectionConfiguration configuration) {
        String path = configuration.getStringOptional(TRUSTSTORE_PATH).filter(p -> !p.isEmpty()).orElse(null);
        boolean verifyHostname = !configuration.getStringOptional(VERIFY_HOSTNAME).map("false"::equalsIgnoreCase).orElse(false);
        if (path == null && verifyHostname) {
            return null;
        }
        return new TrustStoreConfig(path, configuration.getStringOptional(TRUSTSTORE_PASSWORD).orElse(null), verifyHostname);
    }

    /**
     * Trusts exactly the certificates of the trust store file, or the JVM's default trust when no
     * path is set. A missing file (IllegalArgumentException from KeyStore.getInstance) or an
     * unreadable one is a RestClientConfigException.
     */
    @NotNull
    public SSLContext createSSLContext(@Nullable TracingContext ctx) {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore trustStore = path != null
                    ? KeyStore.getInstance(new File(path), password != null ? password.toCharArray() : null)
                    : null;
            trustManagerFactory.init(trustStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            return sslContext;
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            throw log.entry("truststore_load_failed")
                    .context(ctx)
                    .with("path", path)
                    .exception(e, RestClientConfigException::new);
        }
    }

    @Nullable
    public HostnameVerifier createHostnameVerifier() {
        return verifyHostname ? null : NoopHostnameVerifier.INSTANCE;
    }
}
