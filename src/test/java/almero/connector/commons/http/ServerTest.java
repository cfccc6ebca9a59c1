package almero.connector.commons.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.QueueDispatcher;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import almero.connector.ConnectionConfiguration;
import almero.connector.commons.http.client.RestClient;
import almero.connector.commons.log.TracingContext;

/**
 * Starts a MockWebServer on 127.0.0.1 for each test, with shortcuts for responses and settings.
 */
public abstract class ServerTest {
    protected MockWebServer server;

    @BeforeEach
    void startServer() throws IOException {
        server = new MockWebServer();
        // An unexpected request gets a 404 instead of waiting for a response that never comes.
        ((QueueDispatcher) server.getDispatcher()).setFailFast(true);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @AfterEach
    void stopServer() {
        server.close();
    }

    /**
     * Serves https with a certificate for certificateHost signed by a new CA, and returns the path
     * of a PKCS12 trust store (password "secret") that holds only that CA.
     */
    protected String useHttps(String certificateHost) throws Exception {
        HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).build();
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName(certificateHost).signedBy(ca).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert, ca.certificate()).build().sslSocketFactory());
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", ca.certificate());
        Path path = Files.createTempFile("truststore", ".p12");
        try (OutputStream out = Files.newOutputStream(path)) {
            trustStore.store(out, "secret".toCharArray());
        }
        return path.toString();
    }

    protected String url(String path) {
        return server.url(path).newBuilder().host("127.0.0.1").build().toString();
    }

    protected void enqueue(int code, String contentType, String body) {
        server.enqueue(new MockResponse.Builder().code(code).addHeader("Content-Type", contentType).body(body).build());
    }

    protected void enqueueJson(String body) {
        enqueue(200, "application/json", body);
    }

    protected RecordedRequest take() throws InterruptedException {
        return server.takeRequest();
    }

    /**
     * Settings from key, value pairs; connection.url points at the server's /api unless given.
     */
    protected ConnectionConfiguration config(String... keyValues) {
        Map<String, String> values = new HashMap<>();
        values.put("connection.url", url("/api"));
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put(keyValues[i], keyValues[i + 1]);
        }
        return new ConnectionConfiguration(values);
    }

    protected RestClient.Builder clientBuilder(String... keyValues) {
        return RestClient.builder(TracingContext.current(), "api").configuration(config(keyValues));
    }
}
