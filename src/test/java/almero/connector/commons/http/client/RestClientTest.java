/*
 * Drives RestClient against the MockWebServer that ServerTest starts for each test. Each test
 * queues canned responses, makes client calls, then reads the recorded requests back with take().
 * The server answers in queue order, so enqueue calls must follow the order of requests. The cases
 * cover body encoding chosen by RestOptions, decoding chosen by Content-Type or target type,
 * status-to-exception mapping, retries, timeouts, cookies, a proxy and trust stores.
 */
package almero.connector.commons.http.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mockwebserver3.MockResponse;
import mockwebserver3.RecordedRequest;
import okio.Buffer;
import org.junit.jupiter.api.Test;

import almero.connector.commons.api.TrustStoreConfig;
import almero.connector.commons.http.client.auth.AuthHandler;
import almero.connector.commons.http.ServerTest;
import almero.connector.commons.json.JsonParsingException;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.proxy.Proxy;
import almero.connector.commons.util.Pair;

class RestClientTest extends ServerTest {
    /**
     * Read once when the class loads, from that thread's thread-local, and passed as the tracing
     * context of every call.
     */
    private static final TracingContext CTX = TracingContext.current();

    public static class Item {
        public int id;
        public String name;
    }

    @Test
    void getsJsonDocumentIntoClass() throws Exception {
        // The extra field has no counterpart in Item, and the test expects decoding to ignore it.
        enqueueJson("{\"id\": 7, \"name\": \"apple\", \"extra\": true}");
        try (RestClient client = clientBuilder().build()) {
            Item item = client.get(CTX, "items/7", Item.class);
            assertEquals(7, item.id);
            assertEquals("apple", item.name);
        }
        RecordedRequest request = take();
        // The relative path items/7 is joined under the endpoint path /api.
        assertEquals("/api/items/7", request.getTarget());
        assertEquals("application/json", request.getHeaders().get("Accept"));
    }

    @Test
    void getsJsonIntoTypeReferenceWithQueryUnderEndpointWithTrailingSlash() throws Exception {
        enqueueJson("[{\"id\": 1}, {\"id\": 2}]");
        // The endpoint ends with a slash and the path both starts and ends with one. The target
        // asserted below has single slashes, no trailing slash, the space encoded as %20, and the
        // query pairs in list order.
        try (RestClient client = clientBuilder("connection.url", url("/api/v1/")).build()) {
            List<Item> items = client.get(CTX, "/items/", List.of(Pair.of("q", "a b"), Pair.of("n", "1")),
                    new TypeReference<List<Item>>() { });
            assertEquals(2, items.get(1).id);
        }
        assertEquals("/api/v1/items?q=a%20b&n=1", take().getTarget());
    }

    @Test
    void noContentOrVoidTypeGivesNull() throws Exception {
        // A 204 with no body decodes to null even for Item. The next response has a JSON body, yet
        // a null class, cast to Class<Void> to pick the overload, still yields null.
        server.enqueue(new MockResponse.Builder().code(204).build());
        enqueueJson("{\"id\": 1}");
        try (RestClient client = clientBuilder().build()) {
            assertNull(client.get(CTX, "items", Item.class));
            assertNull(client.get(CTX, "items", (Class<Void>) null));
        }
    }

    @Test
    void postsJsonFormAndXmlBodies() throws Exception {
        // Three responses serve the three successful posts. The fourth post needs none because it
        // fails before sending, as the request count of 3 shows.
        enqueueJson("{\"id\": 3}");
        enqueueJson("{\"id\": 4}");
        enqueue(200, "application/xml", "<item><id>5</id></item>");
        try (RestClient client = clientBuilder().build()) {
            assertEquals(3, client.post(CTX, "items", Map.of("name", "pear"), Item.class).id);
            // A Map under FORM_ENCODED is sent as form fields, so the space in "b c" becomes + as
            // asserted for the second request.
            assertEquals(4, client.post(CTX, "token", Map.of("a", "b c"), Item.class, RestOptions.FORM_ENCODED).id);
            assertEquals(5, client.post(CTX, "items", "<item/>", Item.class, RestOptions.XML).id);
            // A String body is not accepted with FORM_ENCODED and raises RestClientException.
            assertThrows(RestClientException.class,
                    () -> client.post(CTX, "token", "a=b", Item.class, RestOptions.FORM_ENCODED));
        }
        RecordedRequest json = take();
        assertEquals("POST", json.getMethod());
        assertTrue(json.getHeaders().get("Content-Type").startsWith("application/json"));
        assertEquals("{\"name\":\"pear\"}", json.getBody().utf8());
        RecordedRequest form = take();
        assertTrue(form.getHeaders().get("Content-Type").startsWith("application/x-www-form-urlencoded"));
        assertEquals("a=b+c", form.getBody().utf8());
        RecordedRequest xml = take();
        assertTrue(xml.getHeaders().get("Content-Type").startsWith("application/xml"));
        assertEquals("<item/>", xml.getBody().utf8());
        assertEquals(3, server.getRequestCount());
    }

    @Test
    void readsBodyByContentType() throws Exception {
        // A vendor type ending in +json with a charset parameter is still read as JSON.
        enqueue(200, "application/vnd.x+json; charset=UTF-8", "{\"id\": 1}");
        // There is one response per get below, in the same order. YAML, text/xml and CSV are
        // mapped into Item, and application/xml with XML_RESPONSE stays a raw String. text/plain
        // becomes a String, a zip becomes a map from entry name to bytes, and octet-stream becomes
        // byte[].
        enqueue(200, "application/yaml", "id: 2\nname: yam\n");
        enqueue(200, "text/xml", "<item><id>3</id></item>");
        enqueue(200, "application/xml", "<item><id>4</id></item>");
        enqueue(200, "text/csv", "id,name\n5,a\n6,b\n");
        enqueue(200, "text/plain", "hello");
        server.enqueue(new MockResponse.Builder().addHeader("Content-Type", "application/zip").body(new Buffer().write(zip())).build());
        server.enqueue(new MockResponse.Builder().addHeader("Content-Type", "application/octet-stream").body(new Buffer().write(new byte[] {1, 2})).build());
        try (RestClient client = clientBuilder().build()) {
            assertEquals(1, client.get(CTX, "a", Item.class).id);
            assertEquals("yam", client.get(CTX, "a", Item.class).name);
            assertEquals(3, client.get(CTX, "a", Item.class).id);
            assertEquals("<item><id>4</id></item>", client.get(CTX, "a", String.class, RestOptions.XML_RESPONSE));
            // CSV rows map to Item by the header line, so the second data row has name b.
            List<Item> rows = client.get(CTX, "a", new TypeReference<List<Item>>() { });
            assertEquals("b", rows.get(1).name);
            assertEquals("hello", client.get(CTX, "a", String.class));
            Map<String, byte[]> entries = client.get(CTX, "a", new TypeReference<Map<String, byte[]>>() { });
            assertEquals(List.of("one.txt", "two.txt"), List.copyOf(entries.keySet()));
            assertArrayEquals("2".getBytes(StandardCharsets.UTF_8), entries.get("two.txt"));
            assertArrayEquals(new byte[] {1, 2}, client.get(CTX, "a", byte[].class));
        }
    }

    /**
     * Builds an archive of two one-byte entries. The archive is finished when the try block closes
     * the ZipOutputStream, before toByteArray reads the bytes.
     */
    private static byte[] zip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("one.txt"));
            zip.write('1');
            zip.putNextEntry(new ZipEntry("two.txt"));
            zip.write('2');
        }
        return bytes.toByteArray();
    }

    @Test
    void failsOnUnsupportedTypeAndInvalidJson() throws Exception {
        // An image/png body has no decoder and gives RestClientException. Malformed JSON gives a
        // JsonParsingException that keeps the raw body.
        enqueue(200, "image/png", "png");
        enqueueJson("{not json");
        try (RestClient client = clientBuilder().build()) {
            assertThrows(RestClientException.class, () -> client.get(CTX, "a", Item.class));
            JsonParsingException e = assertThrows(JsonParsingException.class, () -> client.get(CTX, "a", Item.class));
            assertEquals("{not json", e.getBody());
        }
    }

    @Test
    void returnsRawResponseForGetAndHead() throws Exception {
        server.enqueue(new MockResponse.Builder().code(204).addHeader("X-Id", "9").build());
        server.enqueue(new MockResponse.Builder().code(200).addHeader("X-Id", "10").build());
        enqueue(200, "text/plain", "raw");
        try (RestClient client = clientBuilder().build()) {
            // Asking for RestResponse returns status and headers without decoding, even for a 204
            // with no body.
            RestResponse noContent = client.get(CTX, "a", RestResponse.class);
            assertEquals(204, noContent.statusCode());
            assertTrue(noContent.headers().stream().anyMatch(h -> h.getKey().equals("X-Id") && h.getValue().equals("9")));
            RestResponse head = client.head(RestRequest.builder(RestResponse.class).ctx(CTX).path("a").build());
            assertEquals(200, head.statusCode());
            // Discards the recorded GET so that the next take() returns the HEAD request.
            take();
            assertEquals("HEAD", take().getMethod());
            assertArrayEquals("raw".getBytes(StandardCharsets.UTF_8), client.get(CTX, "a", RestResponse.class).body());
        }
    }

    @Test
    void downloadsFileAsPathFileOrString() throws Exception {
        enqueue(200, "application/pdf", "pdf-1");
        enqueue(200, "application/pdf", "pdf-2");
        enqueue(200, "application/pdf", "pdf-3");
        try (RestClient client = clientBuilder().build()) {
            // DOWNLOAD_FILE writes the body to a file handed back as a Path or a File. With String
            // as the target, the asserted value is the body text pdf-3.
            Path path = client.get(CTX, "doc", Path.class, RestOptions.DOWNLOAD_FILE);
            assertEquals("pdf-1", Files.readString(path));
            File file = client.get(CTX, "doc", File.class, RestOptions.DOWNLOAD_FILE);
            assertEquals("pdf-2", Files.readString(file.toPath()));
            assertEquals("pdf-3", client.get(CTX, "doc", String.class, RestOptions.DOWNLOAD_FILE));
        }
        // Only the first download is checked: it asks for any media type.
        assertEquals("*/*", take().getHeaders().get("Accept"));
    }

    @Test
    void mapsStatusesToExceptions() throws Exception {
        // Queues 401, 403, 404, 409, 500 and 418 with text bodies, then a 429 with Retry-After.
        // These match the seven calls below in order.
        for (int code : new int[] {401, 403, 404, 409, 500, 418}) {
            enqueue(code, "text/plain", "error " + code);
        }
        server.enqueue(new MockResponse.Builder().code(429).addHeader("Retry-After", "120").build());
        // Adds no headers, only an api_key query parameter, to every request.
        AuthHandler keyParam = new AuthHandler() {
            public List<Pair<String, String>> authenticationHeaders(TracingContext ctx, RestClient client) {
                return List.of();
            }

            public List<Pair<String, String>> authenticationParams(TracingContext ctx, RestClient client) {
                return List.of(Pair.of("api_key", "k1"));
            }
        };
        try (RestClient client = clientBuilder().retryStrategy(0, 0).authHandler(keyParam).build()) {
            assertThrows(HttpUnauthorizedException.class, () -> client.get(CTX, "a", Item.class));
            assertThrows(HttpForbiddenException.class, () -> client.get(CTX, "a", Item.class));
            HttpNotFoundException notFound = assertThrows(HttpNotFoundException.class, () -> client.get(CTX, "a", Item.class));
            // The exception message shows the request line with the api_key value masked as ***.
            // The first recorded target, checked at the end, keeps the real k1.
            assertTrue(notFound.getMessage().contains("GET /api/a?api_key=***"), notFound.getMessage());
            assertThrows(HttpConflictException.class, () -> client.get(CTX, "a", Item.class));
            assertThrows(HttpServerException.class, () -> client.get(CTX, "a", Item.class));
            // 418 has no dedicated type and falls back to HttpClientException, whose message
            // includes the body.
            HttpClientException teapot = assertThrows(HttpClientException.class, () -> client.get(CTX, "a", Item.class));
            assertTrue(teapot.getMessage().contains("error 418"), teapot.getMessage());
            HttpTooManyRequestsException tooMany = assertThrows(HttpTooManyRequestsException.class, () -> client.get(CTX, "a", Item.class));
            assertEquals("120", tooMany.getRetryAfter());
        }
        assertEquals("/api/a?api_key=k1", take().getTarget());
    }

    @Test
    void retriesServiceUnavailableOnlyWhenAllowed() throws Exception {
        // With retryStrategy(1, 0), the first 503 is followed by one more request that gets the
        // JSON. With retryStrategy(0, 0), the last 503 is thrown as HttpServerException. Three
        // requests in total show a single retry.
        server.enqueue(new MockResponse.Builder().code(503).build());
        enqueueJson("{\"id\": 1}");
        server.enqueue(new MockResponse.Builder().code(503).build());
        try (RestClient client = clientBuilder().retryStrategy(1, 0).build()) {
            assertEquals(1, client.get(CTX, "a", Item.class).id);
        }
        try (RestClient client = clientBuilder().retryStrategy(0, 0).build()) {
            assertThrows(HttpServerException.class, () -> client.get(CTX, "a", Item.class));
        }
        assertEquals(3, server.getRequestCount());
    }

    @Test
    void appliesPerRequestHeadersAcceptTrailingSlashAndTimeout() throws Exception {
        enqueueJson("{\"id\": 1}");
        // Headers are delayed by two seconds against a 300 ms per-request timeout, so the second
        // call fails with RestClientException and is not retried.
        server.enqueue(new MockResponse.Builder().headersDelay(2, TimeUnit.SECONDS).body("{}").build());
        try (RestClient client = clientBuilder().retryStrategy(0, 0).build()) {
            client.get(RestRequest.builder(Item.class).ctx(CTX).path("items")
                    .headers(List.of(Pair.of("X-Tenant", "t1")))
                    .accept(AcceptedType.JSON, AcceptedType.TEXT_XML)
                    .options(RestOptions.PATH_TRAILING_SLASH)
                    .build());
            assertThrows(RestClientException.class,
                    () -> client.get(RestRequest.builder(Item.class).ctx(CTX).path("slow").timeout(300L).build()));
        }
        RecordedRequest request = take();
        // PATH_TRAILING_SLASH keeps the slash after items, and the two accepted types are joined
        // by a comma.
        assertEquals("/api/items/", request.getTarget());
        assertEquals("t1", request.getHeaders().get("X-Tenant"));
        assertEquals("application/json,text/xml", request.getHeaders().get("Accept"));
    }

    @Test
    void sendsBackCookiesWhenEnabled() throws Exception {
        // The first response sets a cookie and the second serves the request that sends it back.
        // The third is delayed one second to outlast the builder's 300 ms timeout.
        server.enqueue(new MockResponse.Builder().addHeader("Set-Cookie", "session=abc; Path=/").build());
        server.enqueue(new MockResponse.Builder().build());
        server.enqueue(new MockResponse.Builder().headersDelay(1, TimeUnit.SECONDS).build());
        try (RestClient client = clientBuilder().enableCookies(true).timeout(300L).build()) {
            client.get(CTX, "login", Void.class);
            // The 5000 ms timeout applies to this request only; the next call falls back to 300 ms
            // and times out.
            client.get(RestRequest.builder(Void.class).ctx(CTX).path("next").timeout(5000L).build());
            assertThrows(RestClientException.class, () -> client.get(CTX, "slow", Void.class), "the builder's timeout again");
            // The cookie is set as session but looked up as SESSION, so the lookup ignores case.
            assertEquals("abc", client.getCookie("SESSION"));
        }
        // Discards the login request; the second recorded request carries the cookie.
        take();
        assertEquals("session=abc", take().getHeaders().get("Cookie"));
    }

    @Test
    void goesThroughProxyWithCredentials() throws Exception {
        // The mock server acts as the proxy. It first answers 407 with a Basic challenge, then
        // serves the JSON once the client sends proxy credentials.
        server.enqueue(new MockResponse.Builder().code(407).addHeader("Proxy-Authenticate", "Basic realm=\"proxy\"").build());
        enqueueJson("{\"id\": 1}");
        Proxy proxy = Proxy.builder().configuration(config(
                "connection.proxy.host", "127.0.0.1", "connection.proxy.port", String.valueOf(server.getPort()),
                "connection.proxy.username", "u", "connection.proxy.password", "p")).build();
        // The endpoint host api.test only appears in the request line; the connection goes to the
        // proxy port.
        try (RestClient client = clientBuilder("connection.url", "http://api.test/v1").proxy(proxy).build()) {
            assertEquals(1, client.get(CTX, "items", Item.class).id);
        }
        // A request through a proxy carries the absolute URL in its request line.
        assertEquals("GET http://api.test/v1/items HTTP/1.1", take().getRequestLine());
        // The retry after the 407 carries a Proxy-Authorization header built from u and p.
        assertEquals("Basic dTpw", take().getHeaders().get("Proxy-Authorization"));
    }

    @Test
    void trustsTheConfiguredTrustStore() throws Exception {
        String trustStore = useHttps("127.0.0.1");
        enqueueJson("{\"id\": 1}");
        String endpoint = url("/api");
        TrustStoreConfig tls = TrustStoreConfig.of(config("connection.truststore.path", trustStore, "connection.truststore.password", "secret"));
        try (RestClient client = clientBuilder("connection.url", endpoint).trustStoreConfig(tls).build()) {
            assertEquals(1, client.get(CTX, "items", Item.class).id);
        }
        try (RestClient client = clientBuilder("connection.url", endpoint).retryStrategy(0, 0).build()) {
            assertThrows(RestClientException.class, () -> client.get(CTX, "items", Item.class));
        }
        TrustStoreConfig missing = TrustStoreConfig.of(config("connection.truststore.path", trustStore + ".missing"));
        assertThrows(RestClientConfigException.class, () -> clientBuilder().trustStoreConfig(missing).build());
    }

    @Test
    void skipsHostnameVerificationWhenTurnedOff() throws Exception {
        String trustStore = useHttps("other.example");
        enqueueJson("{\"id\": 1}");
        enqueueJson("{\"id\": 2}");
        String endpoint = url("/api");
        TrustStoreConfig strict = TrustStoreConfig.of(config("connection.truststore.path", trustStore, "connection.truststore.password", "secret"));
        try (RestClient client = clientBuilder("connection.url", endpoint).trustStoreConfig(strict).retryStrategy(0, 0).build()) {
            assertThrows(RestClientException.class, () -> client.get(CTX, "items", Item.class));
        }
        TrustStoreConfig lax = TrustStoreConfig.of(config("connection.truststore.path", trustStore,
                "connection.truststore.password", "secret", "connection.ssl.verify_hostname", "false"));
        try (RestClient client = clientBuilder("connection.url", endpoint).trustStoreConfig(lax).build()) {
            assertEquals(1, client.get(CTX, "items", Item.class).id);
        }
    }

    @Test
    void rejectsEndpointThatIsNotAbsoluteHttpUrl() {
        // The rejection comes from configuration() inside clientBuilder, before build(). A
        // non-http scheme, a relative URL and a URL with no host all fail.
        for (String endpoint : new String[] {"ftp://host/api", "/relative/api", "http://"}) {
            assertThrows(RestClientConfigException.class, () -> clientBuilder("connection.url", endpoint), endpoint);
        }
        assertThrows(RestClientConfigException.class, () -> RestClient.builder(CTX, "api").build());
    }
}
