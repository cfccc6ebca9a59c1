package almero.connector.commons.http;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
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
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @AfterEach
    void stopServer() {
        server.close();
    }

    protected String url(String path) {
        return server.url(path).toString();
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
