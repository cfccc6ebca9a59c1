/*
 * Checks the auth handlers through RestClient against the mock server, reading back the
 * Authorization header of each recorded request. For OAuth2, the client credentials go to the
 * token endpoint first. Token responses are therefore queued before the API responses they
 * precede, and the queue must follow that request order exactly.
 */
package almero.connector.commons.http.client.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import mockwebserver3.MockResponse;
import mockwebserver3.RecordedRequest;
import org.junit.jupiter.api.Test;

import almero.connector.ConnectionConfiguration;
import almero.connector.commons.http.ServerTest;
import almero.connector.commons.http.client.HttpUnauthorizedException;
import almero.connector.commons.http.client.RestClient;
import almero.connector.commons.http.client.RestClientConfigException;
import almero.connector.commons.http.client.RestOptions;
import almero.connector.commons.log.TracingContext;

class AuthHandlerTest extends ServerTest {
    private static final TracingContext CTX = TracingContext.current();

    /**
     * The Authorization header of the API call, after any token request before it.
     */
    private String callWith(AuthHandler handler) throws Exception {
        // One API response is queued here. A token response, when the handler needs one, must be
        // queued by the caller before this.
        enqueueJson("{}");
        try (RestClient client = clientBuilder().authHandler(handler).build()) {
            client.get(CTX, "items", Map.class);
        }
        RecordedRequest request;
        RecordedRequest last = null;
        // A zero wait returns null once no request is left, so this drains every recorded request
        // and the next call starts with an empty record. The last request is the API call, made
        // after any token request.
        while ((request = server.takeRequest(0, TimeUnit.SECONDS)) != null) {
            last = request;
        }
        return last.getHeaders().get("Authorization");
    }

    private void enqueueToken(String token, long expiresIn) {
        // The token JSON is built by concatenation, with expiresIn as a bare number.
        enqueueJson("{\"access_token\": \"" + token + "\", \"expires_in\": " + expiresIn + ", \"token_type\": \"Bearer\"}");
    }

    private OAuth2AuthHandler oauth2() {
        return OAuth2AuthHandler.builder()
                .configuration(config("connection.oauth.endpoint", url("/oauth2/token"),
                        "connection.oauth.client_id", "id", "connection.oauth.client_secret", "secret"))
                .build();
    }

    @Test
    void basicAuthSendsEncodedCredentials() throws Exception {
        assertEquals("Basic dXNlcjpwYXNz", callWith(BasicAuthHandler.of("user", "pass")));
    }

    @Test
    void bearerTokenFromValueOrConfiguration() throws Exception {
        assertEquals("Bearer t1", callWith(SimpleBearerAuthHandler.of("t1")));
        assertEquals("Bearer t2", callWith(SimpleBearerAuthHandler.of(config("connection.token", "t2"))));
        // With no connection.token setting, the factory returns null instead of a handler.
        assertNull(SimpleBearerAuthHandler.of(config()));
    }

    @Test
    void oauth2PostsClientCredentialsFormThenSendsBearer() throws Exception {
        // Queued ahead of the API response because the token request is sent first.
        enqueueToken("tok", 3600);
        OAuth2AuthHandler handler = OAuth2AuthHandler.builder()
                .configuration(config("connection.oauth.endpoint", url("/oauth2/token"), "connection.oauth.client_id", "id",
                        "connection.oauth.client_secret", "secret", "connection.oauth.scope", "read:data write:data"))
                .resource("urn:api")
                .build();
        enqueueJson("{}");
        try (RestClient client = clientBuilder().authHandler(handler).build()) {
            client.get(CTX, "items", Map.class);
        }
        RecordedRequest token = take();
        assertEquals("POST /oauth2/token HTTP/1.1", token.getRequestLine());
        // The token request authenticates with the client id and secret as a Basic header.
        assertEquals("Basic aWQ6c2VjcmV0", token.getHeaders().get("Authorization"));
        String form = token.getBody().utf8();
        assertTrue(form.contains("grant_type=client_credentials"), form);
        // Form encoding turns the colons into %3A and the space into +.
        assertTrue(form.contains("scope=read%3Adata+write%3Adata"), form);
        assertTrue(form.contains("resource=urn%3Aapi"), form);
        assertEquals("Bearer tok", take().getHeaders().get("Authorization"));
    }

    @Test
    void oauth2ReusesTokenUntilExpired() throws Exception {
        OAuth2AuthHandler handler = oauth2();
        // An expires_in of 0 forces a new token on the next call, while the fresh token is reused.
        // Token and call, token and call, then a call alone make 5 requests.
        enqueueToken("expired", 0);
        assertEquals("Bearer expired", callWith(handler));
        enqueueToken("fresh", 3600);
        assertEquals("Bearer fresh", callWith(handler));
        assertEquals("Bearer fresh", callWith(handler));
        assertEquals(5, server.getRequestCount());
    }

    @Test
    void oauth2RenewsTokenOnceAfterUnauthorized() throws Exception {
        // In call one, the old token meets a 401; the handler renews once and the retry with the
        // new token succeeds. In call two, the new token meets a 401; one renewal gives newer, and
        // its second 401 is thrown. Call three uses NO_AUTH and sends no Authorization.
        enqueueToken("old", 3600);
        server.enqueue(new MockResponse.Builder().code(401).build());
        enqueueToken("new", 3600);
        enqueueJson("{}");
        server.enqueue(new MockResponse.Builder().code(401).build());
        enqueueToken("newer", 3600);
        server.enqueue(new MockResponse.Builder().code(401).build());
        enqueueJson("{}");
        try (RestClient client = clientBuilder().authHandler(oauth2()).build()) {
            client.get(CTX, "items", Map.class);
            assertThrows(HttpUnauthorizedException.class, () -> client.get(CTX, "items", Map.class));
            client.get(CTX, "items", Map.class, RestOptions.NO_AUTH);
        }
        String[] expected = {"Basic aWQ6c2VjcmV0", "Bearer old", "Basic aWQ6c2VjcmV0", "Bearer new",
            "Bearer new", "Basic aWQ6c2VjcmV0", "Bearer newer", null};
        for (String authorization : expected) {
            assertEquals(authorization, take().getHeaders().get("Authorization"));
        }
    }

    @Test
    void oauth2BuilderRejectsMissingOrMalformedSettings() {
        // Required settings are checked in the order endpoint, client id, client secret, each with
        // its own message.
        RestClientConfigException missing = assertThrows(RestClientConfigException.class,
                () -> OAuth2AuthHandler.builder().clientSecret("s").build());
        assertEquals("OAuth2 endpoint URI is required", missing.getMessage());
        missing = assertThrows(RestClientConfigException.class,
                () -> OAuth2AuthHandler.builder().endpoint(URI.create("http://127.0.0.1/token")).clientSecret("s").build());
        assertEquals("Client ID is required", missing.getMessage());
        missing = assertThrows(RestClientConfigException.class,
                () -> OAuth2AuthHandler.builder().endpoint(URI.create("http://127.0.0.1/token")).clientId("i").build());
        assertEquals("Client secret is required", missing.getMessage());
        // The space makes the endpoint an invalid URI, which configuration() already rejects
        // before build().
        ConnectionConfiguration malformed = config("connection.oauth.endpoint", "http://bad host/token");
        assertThrows(RestClientConfigException.class, () -> OAuth2AuthHandler.builder().configuration(malformed));
    }
}
