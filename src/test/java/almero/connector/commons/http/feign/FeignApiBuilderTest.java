/*
 * Tests the Feign API builder and its helpers against the mock server from ServerTest. Each test
 * enqueues responses and makes calls through a JAX-RS annotated interface. It then takes the
 * recorded requests in the same order to check the target, body and headers. Responses are served
 * first in, first out, so the enqueue order must match the order of calls, including any token or
 * proxy round trips. The tests cover JSON and XML encoding, 404 handling, interceptors, Basic,
 * token and OAuth2 auth, recording calls as WireMock stubs, wildcard path matching, and HttpClient
 * 5 proxy, timeout, keep-alive and trust store settings.
 */
package almero.connector.commons.http.feign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import feign.Client;
import feign.RequestInterceptor;
import feign.RequestTemplate;
import feign.RetryableException;
import feign.Retryer;
import feign.hc5.ApacheHttp5Client;
import feign.jackson.JacksonDecoder;
import feign.jaxrs.JAXRSContract;

import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import mockwebserver3.MockResponse;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import mockwebserver3.RecordedRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import almero.connector.ConnectionConfiguration;
import almero.connector.commons.http.ServerTest;
import almero.connector.commons.http.client.HttpClientException;

class FeignApiBuilderTest extends ServerTest {

    /**
     * Jackson binds the public fields. The first test shows that an unknown response field is
     * ignored rather than failing the decode.
     */
    public static class Item {
        public int id;
        public String name;
    }

    /**
     * The paths are relative to the configured connection URL. The expected targets start with
     * /api, so the default config() base ends in /api.
     */
    public interface Api {
        @GET
        @Path("/items/{id}")
        Item get(@PathParam("id") int id, @QueryParam("q") String q);

        @POST
        @Path("/items")
        Item post(Item item);
    }

    /**
     * This list is filled by authorizationOf with one "METHOD target body" line for each token
     * request seen before an API call. Only the OAuth2 auth test reads it.
     */
    private final List<String> tokenRequests = new ArrayList<>();

    /**
     * The Authorization header of one API call; token requests before it go to tokenRequests.
     */
    private String authorizationOf(FeignApiBuilder<Api> builder) throws Exception {
        // Only the API response is enqueued here, so any token response must already be queued
        // ahead of it. The loop takes requests until one targets /api/items.
        enqueueJson("{}");
        builder.build().get(1, null);
        RecordedRequest request = take();
        while (!request.getTarget().contains("/api/items")) {
            tokenRequests.add(request.getMethod() + " " + request.getTarget() + " " + request.getBody().utf8());
            request = take();
        }
        return request.getHeaders().get("Authorization");
    }

    /**
     * This applies the interceptor to an empty template and reads the first Authorization value.
     * If the interceptor set no such header, get returns null and the call fails.
     */
    private static String authorizationOf(RequestInterceptor interceptor) {
        RequestTemplate template = new RequestTemplate();
        interceptor.apply(template);
        return template.headers().get("Authorization").iterator().next();
    }

    @Test
    void buildsJaxRsApiOnConnectionUrl() throws Exception {
        enqueueJson("{\"id\": 1, \"name\": \"apple\", \"unknown\": 0}");
        enqueueJson("{\"id\": 2}");
        Api api = FeignApiBuilder.create(Api.class, config()).build();
        // The space in the query value is sent as %20, not as a plus sign.
        assertEquals("apple", api.get(1, "x y").name);
        Item pear = new Item();
        pear.name = "pear";
        assertEquals(2, api.post(pear).id);
        assertEquals("/api/items/1?q=x%20y", take().getTarget());
        RecordedRequest post = take();
        assertEquals("POST", post.getMethod());
        // The unset int field is still serialized, as 0.
        assertEquals("{\"id\":0,\"name\":\"pear\"}", post.getBody().utf8());
        // An empty connection URL is rejected when build() is called, not on the first request.
        assertThrows(IllegalArgumentException.class, () -> FeignApiBuilder.create(Api.class, config("connection.url", "")).build());
    }

    @Test
    void xmlEncodingDismiss404InterceptorsAndClose() throws Exception {
        enqueue(200, "application/xml", "<Item><id>3</id></Item>");
        // This 404 has no body. With withDissmiss404 the get call returns null instead of
        // throwing.
        server.enqueue(new MockResponse.Builder().code(404).build());
        AtomicInteger intercepted = new AtomicInteger();
        FeignApiBuilder.CloseableApi<Api> closeable = FeignApiBuilder.create(Api.class, config())
                .withXmlEncoding()
                .withDissmiss404()
                .withRequestInterceptor(template -> template.header("X-Tenant", "t1"))
                .withResponseInterceptor((context, chain) -> {
                    intercepted.incrementAndGet();
                    return chain.next(context);
                })
                .buildWithClosableHttpClient();
        assertEquals(3, closeable.getApi().post(new Item()).id);
        assertNull(closeable.getApi().get(4, null));
        RecordedRequest post = take();
        // In XML the null name becomes an empty element rather than being left out.
        assertEquals("<Item><id>0</id><name/></Item>", post.getBody().utf8());
        assertEquals("t1", post.getHeaders().get("X-Tenant"));
        // The response interceptor ran for both responses, including the dismissed 404.
        assertEquals(2, intercepted.get());
        closeable.close();
        // After close() the underlying HTTP client is shut down, so further calls throw.
        assertThrows(RuntimeException.class, () -> closeable.getApi().get(5, null));
    }

    @Test
    void addsBasicTokenOrOAuth2Authorization() throws Exception {
        assertEquals("Basic dTpw", authorizationOf(FeignApiBuilder.create(Api.class,
                config("connection.username", "u", "connection.password", "p")).withBasicAuth()));
        assertEquals("Bearer t", authorizationOf(FeignApiBuilder.create(Api.class,
                config("connection.token", "t")).withTokenAuth()));
        // With both a token and a client id configured, the static token wins. The final
        // tokenRequests check shows that no token request was made here.
        assertEquals("Bearer t", authorizationOf(FeignApiBuilder.create(Api.class,
                config("connection.token", "t", "connection.oauth.client_id", "i")).withTokenOrOAuth2Auth()));
        // A client id without a secret adds no Authorization header and makes no token request.
        assertNull(authorizationOf(FeignApiBuilder.create(Api.class, config("connection.oauth.client_id", "i")).withOAuth2()));

        // With no endpoint configured, the token is fetched from oauth2/token under the connection
        // URL, which gives /api/oauth2/token.
        enqueueJson("{\"access_token\": \"a1\", \"expires_in\": 3600}");
        assertEquals("Bearer a1", authorizationOf(FeignApiBuilder.create(Api.class,
                config("connection.oauth.client_id", "i", "connection.oauth.client_secret", "s")).withTokenOrOAuth2Auth()));
        // withDefaultOAuthPath only changes the path that is appended to the connection URL.
        enqueueJson("{\"access_token\": \"a2\", \"expires_in\": 3600}");
        assertEquals("Bearer a2", authorizationOf(FeignApiBuilder.create(Api.class,
                config("connection.oauth.client_id", "i", "connection.oauth.client_secret", "s"))
                .withDefaultOAuthPath("/oauth2/v2/token").withOAuth2()));
        // An explicit endpoint is used as given, with no /api prefix.
        enqueueJson("{\"access_token\": \"a3\", \"expires_in\": 3600}");
        assertEquals("Bearer a3", authorizationOf(FeignApiBuilder.create(Api.class,
                config("connection.oauth.client_id", "i", "connection.oauth.client_secret", "s",
                        "connection.oauth.endpoint", url("/sso/oauth2")))
                .withOAuth2()));
        // With a proxy configured, the token request goes to the mock server, which acts as the
        // proxy, and its target is the absolute URL.
        enqueueJson("{\"access_token\": \"a4\", \"expires_in\": 3600}");
        assertEquals("Bearer a4", authorizationOf(FeignApiBuilder.create(Api.class,
                config("connection.oauth.client_id", "i", "connection.oauth.client_secret", "s",
                        "connection.oauth.endpoint", "http://sso.test/token", "connection.proxy.host", "127.0.0.1",
                        "connection.proxy.port", String.valueOf(server.getPort())))
                .withOAuth2()));
        // The leading space matches the separator that authorizationOf puts before the body.
        String form = " grant_type=client_credentials&client_id=i&client_secret=s";
        assertEquals(List.of("POST /api/oauth2/token" + form, "POST /api/oauth2/v2/token" + form, "POST /sso/oauth2" + form,
                "POST http://sso.test/token" + form),
                tokenRequests);
    }

    @Test
    void oauth2InterceptorFetchesReusesAndRefreshesToken() throws Exception {
        // A lifetime as short as 29 seconds is treated as already due for refresh, so the second
        // call fetches t2. The third call reuses t2.
        enqueueJson("{\"access_token\": \"t1\", \"expires_in\": 29}");
        enqueueJson("{\"access_token\": \"t2\", \"expires_in\": 3600}");
        try (OAuth2FeignInterceptor interceptor = OAuth2FeignInterceptor.builder().endpoint(url("/token"))
                .clientId("i").clientSecret("s").scope("read").resource("urn:api").build()) {
            assertEquals("Bearer t1", authorizationOf(interceptor));
            assertEquals("Bearer t2", authorizationOf(interceptor));
            assertEquals("Bearer t2", authorizationOf(interceptor));
        }
        // take() returns the first token request. The scope and resource are appended to the form,
        // with the colon in the resource encoded as %3A.
        assertEquals("grant_type=client_credentials&client_id=i&client_secret=s&scope=read&resource=urn%3Aapi",
                take().getBody().utf8());
        // Three calls produced only two requests, which proves that t2 was reused.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    void oauth2InterceptorFailsOnErrorStatusOrBlankToken() throws Exception {
        // The 400 response and the blank access_token each fail with HttpClientException, on the
        // first and second call in turn.
        enqueue(400, "application/json", "{\"error\": \"invalid_client\"}");
        enqueueJson("{\"access_token\": \" \", \"expires_in\": 3600}");
        try (OAuth2FeignInterceptor interceptor = OAuth2FeignInterceptor.builder().endpoint(url("/token"))
                .clientId("i").clientSecret("s").build()) {
            assertThrows(HttpClientException.class, () -> authorizationOf(interceptor));
            assertThrows(HttpClientException.class, () -> authorizationOf(interceptor));
        }
    }

    @Test
    void bearerInterceptorAddsToken() {
        assertEquals("Bearer abc", authorizationOf(BearerAuthInterceptor.of("abc")));
    }

    @Test
    void recordsMatchingCallsAsWireMockStubs(@TempDir java.nio.file.Path dir) throws Exception {
        enqueueJson("{\"id\": 1}");
        enqueueJson("{\"id\": 2}");
        // The record list is comma separated with spaces around entries. "/api/items" matches the
        // whole path, so GET /api/items/1 is not recorded but the POST is.
        Api api = FeignApiBuilder.create(Api.class, config("debug.record_http", dir.toString(), "debug.record_http_list", "/other, /api/items")).build();
        assertEquals(1, api.get(1, null).id);
        Item item = new Item();
        item.name = "fig";
        assertEquals(2, api.post(item).id);
        try (Stream<java.nio.file.Path> mappings = Files.list(dir.resolve("mappings"))) {
            // The counter in the file name counts only recorded calls, so the POST gets 001 even
            // though it was the second call.
            assertEquals(List.of(dir.resolve("mappings/001-post-api-items.json")), mappings.collect(Collectors.toList()));
        }
        JsonNode mapping = new ObjectMapper().readTree(dir.resolve("mappings/001-post-api-items.json").toFile());
        assertEquals("POST", mapping.at("/request/method").asText());
        assertEquals("/api/items", mapping.at("/request/url").asText());
        assertEquals("{\"id\":0,\"name\":\"fig\"}", mapping.at("/request/body").asText());
        assertEquals(200, mapping.at("/response/status").asInt());
        // The response body is kept out of the mapping and written under __files with the same
        // name.
        assertEquals("application/json", mapping.at("/response/headers/content-type").asText());
        assertEquals("{\"id\": 2}", Files.readString(dir.resolve("__files/001-post-api-items.json")));
    }

    @Test
    void feignClientBuilderRecordsOnlyWithPath(@TempDir java.nio.file.Path dir) throws Exception {
        // The three builders are recording client with a path, plain client with a path, and plain
        // client with null. A non-null path turns on recording in both methods.
        Client client = new ApacheHttp5Client();
        List<FeignClientBuilder> builders = List.of(
                FeignClientBuilder.create().withRecordingClient(client, dir.resolve("a").toString()),
                FeignClientBuilder.create().withClient(client, dir.resolve("b").toString()),
                FeignClientBuilder.create().withClient(client, null));
        for (FeignClientBuilder builder : builders) {
            enqueueJson("{\"id\": 1}");
            assertEquals(1, builder.build().contract(new JAXRSContract()).decoder(new JacksonDecoder())
                    .target(Api.class, url("/api")).get(1, null).id);
        }
        assertTrue(Files.exists(dir.resolve("a/__files/001-get-api-items-1.json")));
        assertTrue(Files.exists(dir.resolve("b/mappings/001-get-api-items-1.json")));
        try (Stream<java.nio.file.Path> folders = Files.list(dir)) {
            // Only folders a and b exist, so the null path recorded nothing.
            assertEquals(2, folders.count());
        }
    }

    @Test
    void wildcardPatternsMatchPathSegments() {
        // The scheme, host, port and query are ignored. A single * matches one path segment, so
        // "/gitlab/projects/1" fails.
        assertTrue(WildcardPathMatcher.matches("/gitlab/*", "https://git.example:8443/gitlab/projects?page=2"));
        assertFalse(WildcardPathMatcher.matches("/gitlab/*", "/gitlab/projects/1"));
        assertTrue(WildcardPathMatcher.matches("/gitlab/**", "/gitlab/projects/1/"));
        // A trailing ** after a slash needs at least one more segment, so the bare "/gitlab" does
        // not match.
        assertFalse(WildcardPathMatcher.matches("/gitlab/**", "/gitlab"));
        assertTrue(WildcardPathMatcher.matches("**", "http://host.example"));
        // Inside a pattern, ** can match zero segments, as in /a/c, or several, including an empty
        // one, as in /a//b/b/c.
        assertTrue(WildcardPathMatcher.matches("/a/**/c", "/a/c"));
        assertTrue(WildcardPathMatcher.matches("/a/**/c", "/a//b/b/c"));
        assertFalse(WildcardPathMatcher.matches("/a/**/c", "/a/b/d"));
    }

    @Test
    void httpClientBuilderTakesProxyTimeoutAndKeepAliveFromConfiguration() throws Exception {
        // The proxy first answers 407 with a Basic challenge. The client then retries with proxy
        // credentials, which uses up the second response.
        server.enqueue(new MockResponse.Builder().code(407).addHeader("Proxy-Authenticate", "Basic realm=\"proxy\"").build());
        enqueueJson("{\"id\": 1}");
        ConnectionConfiguration cfg = config("connection.url", "http://api.test/v1", "connection.proxy.host", "127.0.0.1",
                "connection.proxy.port", String.valueOf(server.getPort()), "connection.proxy.username", "u",
                "connection.proxy.password", "p", "connection.timeout", "300", "connection.keep_alive", "1");
        ApacheHttp5ClientBuilder builder = ApacheHttp5ClientBuilder.create().configuration(cfg).withProxy().withTimeout().withKeepAlive();
        Api api = FeignApiBuilder.create(Api.class, cfg).withClientSupplier(() -> new ApacheHttp5Client(builder.build())).build();
        assertEquals(1, api.get(1, null).id);
        // The first request reaches the proxy without credentials and with the absolute target
        // URL. The second carries Proxy-Authorization.
        assertEquals("GET http://api.test/v1/items/1 HTTP/1.1", take().getRequestLine());
        assertEquals("Basic dTpw", take().getHeaders().get("Proxy-Authorization"));

        server.enqueue(new MockResponse.Builder().build());
        // The headers are delayed for 2 seconds, beyond the configured timeout of 300, so the
        // second execute times out.
        server.enqueue(new MockResponse.Builder().headersDelay(2, TimeUnit.SECONDS).build());
        try (CloseableHttpClient client = builder.build()) {
            client.execute(new HttpGet("http://api.test/a"), response -> null);
            // The pause outlasts the keep-alive, so the pooled connection is not reused.
            Thread.sleep(100);
            assertThrows(SocketTimeoutException.class, () -> client.execute(new HttpGet("http://api.test/b"), response -> null));
        }
        // An exchange index of 0 on both requests shows that each one opened a new connection.
        assertEquals(0, take().getExchangeIndex());
        assertEquals(0, take().getExchangeIndex(), "kept alive for 1 ms only, so a new connection");

        for (Function<ApacheHttp5ClientBuilder, ApacheHttp5ClientBuilder> step : List.<Function<ApacheHttp5ClientBuilder, ApacheHttp5ClientBuilder>>of(
                ApacheHttp5ClientBuilder::withProxy, ApacheHttp5ClientBuilder::withSsl,
                ApacheHttp5ClientBuilder::withTimeout, ApacheHttp5ClientBuilder::withKeepAlive)) {
            // Each with* step needs configuration() first and throws IllegalStateException without
            // it.
            assertThrows(IllegalStateException.class, () -> step.apply(ApacheHttp5ClientBuilder.create()));
        }
    }

    @Test
    void httpClientBuilderTrustsConfiguredTrustStore() throws Exception {
        // useHttps switches the mock server to TLS for this host and returns the path of a trust
        // store that accepts it.
        String trustStore = useHttps("127.0.0.1");
        enqueueJson("{\"id\": 1}");
        ConnectionConfiguration cfg = config("connection.truststore.path", trustStore, "connection.truststore.password", "secret");
        Api api = FeignApiBuilder.create(Api.class, cfg).withClientSupplier(() -> new ApacheHttp5Client(
                ApacheHttp5ClientBuilder.create().configuration(cfg).withSsl().build())).build();
        assertEquals(1, api.get(1, null).id);
        Api untrusting = FeignApiBuilder.create(Api.class, cfg).withClientSupplier(() -> new ApacheHttp5Client(
                ApacheHttp5ClientBuilder.create().build())).build();
        // A client without the trust store fails the TLS handshake, and Feign reports that I/O
        // failure as RetryableException.
        assertThrows(RetryableException.class, () -> untrusting.get(1, null));
    }

    @Test
    void feignClientBuilderAppliesTimeoutAndAuthHeaders() throws Exception {
        enqueueJson("{\"id\": 1}");
        // The second response is delayed past the 300 timeout so that it fails.
        server.enqueue(new MockResponse.Builder().headersDelay(2, TimeUnit.SECONDS).body("{}").build());
        ConnectionConfiguration cfg = config("connection.timeout", "300", "connection.username", "u", "connection.password", "p");
        Api api = FeignClientBuilder.create(cfg)
                .withHttpClient(HttpClients.createDefault())
                .withBasicAuth(cfg)
                .withAuthInterceptor(template -> template.header("X-Api-Key", "k"))
                .build().contract(new JAXRSContract()).decoder(new JacksonDecoder()).retryer(Retryer.NEVER_RETRY)
                .target(Api.class, url("/api"));
        assertEquals(1, api.get(1, null).id);
        RecordedRequest request = take();
        assertEquals("Basic dTpw", request.getHeaders().get("Authorization"));
        assertEquals("k", request.getHeaders().get("X-Api-Key"));
        // NEVER_RETRY makes the timeout surface at once as RetryableException instead of retrying.
        assertThrows(RetryableException.class, () -> api.get(2, null));
    }
}
