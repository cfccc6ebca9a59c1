package almero.connector.commons.http.client.auth;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.ConnectionConfiguration;
import almero.connector.commons.http.client.RestClient;
import almero.connector.commons.http.client.RestClientConfigException;
import almero.connector.commons.http.client.RestOptions;
import almero.connector.commons.http.client.RestRequest;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.Pair;

/**
 * OAuth2 authentication handler using the client credentials grant (RFC 6749 Section 4.4).
 *
 * <p>This handler obtains access tokens from an OAuth2 authorization server using client credentials
 * (client ID and client secret sent via HTTP Basic authentication). The obtained token is cached
 * and reused until it expires, at which point a new token is requested automatically.</p>
 *
 * <p><strong>Optional parameters</strong> ({@code scope} and {@code resource}) are only sent to
 * the OAuth2 server if explicitly provided. When absent, the server applies its own default values,
 * which is standard OAuth2 behavior.</p>
 *
 * <p>Configuration can be provided either by explicitly setting properties on the builder, or by
 * loading them from a {@link ConnectionConfiguration} via {@link Builder#configuration(ConnectionConfiguration)}.
 * The following configuration keys are used:</p>
 *
 * <table>
 *   <caption>Configuration keys</caption>
 *   <tr><td>{@value OAuth2Configuration#OAUTH_ENDPOINT}</td><td>Complete URL of the OAuth2 token endpoint</td><td>required</td></tr>
 *   <tr><td>{@value OAuth2Configuration#CLIENT_ID}</td><td>OAuth2 client ID</td><td>required</td></tr>
 *   <tr><td>{@value OAuth2Configuration#CLIENT_SECRET}</td><td>OAuth2 client secret</td><td>required</td></tr>
 *   <tr><td>{@value OAuth2Configuration#SCOPE}</td><td>Space-separated list of scopes</td><td>optional</td></tr>
 * </table>
 *
 * <h2>Examples</h2>
 *
 * <h3>Simple configuration (client ID and secret only)</h3>
 *
 * <pre>{@code
 * OAuth2AuthHandler authHandler = OAuth2AuthHandler.builder()
 *         .endpoint(URI.create("https://oauth.example.com/oauth2/token"))
 *         .clientId("my-client-id")
 *         .clientSecret("my-client-secret")
 *         .build();
 * RestClient client = new RestClient("https://api.example.com", authHandler);
 * }</pre>
 *
 * <h3>With scope</h3>
 *
 * <pre>{@code
 * OAuth2AuthHandler authHandler = OAuth2AuthHandler.builder()
 *         .endpoint(URI.create("https://oauth.example.com/oauth2/token"))
 *         .clientId("my-client-id")
 *         .clientSecret("my-client-secret")
 *         .scope("read:data", "write:data")
 *         .build();
 * }</pre>
 *
 * <h3>From configuration</h3>
 *
 * <pre>{@code
 * OAuth2AuthHandler authHandler = OAuth2AuthHandler.builder()
 *         .configuration(configuration)
 *         .build();
 * }</pre>
 *
 * @see OAuth2AccessTokenResponse
 */
public class OAuth2AuthHandler implements AuthHandler {

    @NotNull
    private final URI endpoint;
    @NotNull
    private final List<Pair<String, String>> clientCredentials;
    @Nullable
    private final List<String> scope;
    @Nullable
    private final String resource;

    /**
     * Cached Authorization header and its expiry. Both are set together on a successful fetch and
     * cleared together by reset(). Both are null before the first fetch.
     */
    @Nullable
    private List<Pair<String, String>> token;
    @Nullable
    private Instant expiresAt;

    private OAuth2AuthHandler(
            @NotNull URI endpoint,
            @NotNull List<Pair<String, String>> clientCredentials,
            @Nullable List<String> scope,
            @Nullable String resource
    ) {
        this.endpoint = endpoint;
        this.clientCredentials = clientCredentials;
        this.scope = scope;
        this.resource = resource;
    }

    /**
     * Creates a new {@link Builder} for {@link OAuth2AuthHandler}.
     *
     * @return a new builder instance
     */
    @NotNull
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public List<Pair<String, String>> authenticationHeaders(TracingContext ctx, RestClient client) {
        // The cached header is reused only while the expiry is strictly in the future. Once now
        // reaches or passes expiresAt, a new token is requested.
        if (token != null && expiresAt != null && expiresAt.isAfter(Instant.now())) {
            return token;
        }

        // The token request carries the client's Basic credentials itself. NO_AUTH stops the
        // client from calling this handler again, which would recurse. FORM_ENCODED makes the
        // params map go out as form fields.
        RestRequest<OAuth2AccessTokenResponse> request = RestRequest
                .builder(OAuth2AccessTokenResponse.class)
                .ctx(ctx)
                .base(endpoint)
                .headers(clientCredentials)
                .options(RestOptions.NO_AUTH, RestOptions.FORM_ENCODED)
                .build();

        // The scope and resource parameters are added only when set, so otherwise the server
        // applies its own defaults. For example, scope [read:data, write:data] is sent as
        // "read:data write:data".
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "client_credentials");
        if (scope != null) {
            params.put("scope", String.join(" ", scope));
        }
        if (resource != null) {
            params.put("resource", resource);
        }

        // Time is taken before the call, so the expiry counts from the start of the request.
        // Network delay then makes the token look expired slightly early rather than late. For
        // example, an expires_in of 3600 gives expiresAt = now + 3600 s.
        Instant now = Instant.now();

        OAuth2AccessTokenResponse tokenResponse = client.post(request, params);
        // A null response clears any cached token, and this method then returns null.
        if (tokenResponse != null) {
            token = Collections.singletonList(Pair.of("Authorization", "Bearer " + tokenResponse.getAccessToken()));
            // An expires_in of 0 makes expiresAt equal to now, so the next call fetches a new
            // token.
            expiresAt = now.plusSeconds(tokenResponse.getExpiresIn());
        } else {
            reset();
        }
        return token;
    }

    /**
     * Returns true because the token can be renewed: after reset(), the next authenticationHeaders
     * call requests a fresh one.
     */
    @Override
    public boolean retryOnUnauthorized() {
        return true;
    }

    @Override
    public void reset() {
        this.token = null;
        this.expiresAt = null;
    }

    /**
     * Builder for {@link OAuth2AuthHandler}.
     *
     * <p>Supports two configuration modes:</p>
     * <ol>
     *   <li><strong>Explicit properties</strong> &mdash; set {@code endpoint}, {@code clientId},
     *       {@code clientSecret}, {@code scope} and {@code resource} individually.</li>
     *   <li><strong>From configuration</strong> &mdash; call {@link #configuration(ConnectionConfiguration)}
     *       to load properties from a {@link ConnectionConfiguration}.</li>
     * </ol>
     */
    public static class Builder {
        /**
         * Null means not set. The endpoint, clientId and clientSecret fields are checked in
         * build(), while scope and resource may stay null.
         */
        private URI endpoint;
        private String clientId;
        private String clientSecret;
        private List<String> scope;
        private String resource;

        private Builder() {
        }

        /**
         * Loads OAuth2 properties from a {@link ConnectionConfiguration}.
         *
         * <p>Only properties present in the configuration are set; other properties are left unchanged.
         * This allows combining explicit property settings with configuration-based values.</p>
         *
         * @param configuration the connection configuration containing the credentials
         * @return this builder
         * @throws RestClientConfigException if the {@value OAuth2Configuration#OAUTH_ENDPOINT}
         *                                   property is present but contains an invalid URI
         */
        public Builder configuration(@NotNull ConnectionConfiguration configuration) {
            // The endpoint is parsed immediately, so a malformed URI fails here with
            // RestClientConfigException rather than in build().
            configuration.getStringOptional(OAuth2Configuration.OAUTH_ENDPOINT).ifPresent(endpoint -> {
                try {
                    this.endpoint = new URI(endpoint);
                } catch (URISyntaxException e) {
                    throw new RestClientConfigException("Invalid OAuth2 endpoint URI", e);
                }
            });
            configuration.getStringOptional(OAuth2Configuration.CLIENT_ID).ifPresent(id -> this.clientId = id);
            configuration.getStringOptional(OAuth2Configuration.CLIENT_SECRET).ifPresent(secret -> this.clientSecret = secret);
            // The value is split on each single space, so "a b" gives [a, b]. Two adjacent spaces
            // produce an empty entry, which the later join turns back into two spaces.
            configuration.getStringOptional(OAuth2Configuration.SCOPE)
                    .map(s -> Arrays.asList(s.split(" ")))
                    .ifPresent(scope -> this.scope = scope);
            return this;
        }

        /**
         * Sets the OAuth2 token endpoint URI.
         *
         * @param endpoint the complete URL of the token endpoint (must not be null)
         * @return this builder
         */
        public Builder endpoint(URI endpoint) {
            // Null is accepted here, but build() rejects a missing endpoint.
            this.endpoint = endpoint;
            return this;
        }

        /**
         * Sets the OAuth2 client ID.
         *
         * @param clientId the client ID
         * @return this builder
         */
        public Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        /**
         * Sets the OAuth2 client secret.
         *
         * @param clientSecret the client secret
         * @return this builder
         */
        public Builder clientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        /**
         * Sets the OAuth2 scope(s).
         *
         * @param scope the list of scopes
         * @return this builder
         */
        public Builder scope(List<String> scope) {
            // Stores the caller's list itself, so later changes to that list show up in token
            // requests.
            this.scope = scope;
            return this;
        }

        /**
         * Sets the OAuth2 scope(s).
         *
         * @param scope the scopes as varargs
         * @return this builder
         */
        public Builder scope(String... scope) {
            // The list is backed by the varargs array. Calling scope() with no arguments gives an
            // empty, non-null list, so "scope" is then sent as an empty string.
            this.scope = Arrays.asList(scope);
            return this;
        }

        /**
         * Sets the OAuth2 resource indicator (RFC 8707).
         *
         * <p>The resource indicator specifies the target resource or service for which the
         * access token is intended.</p>
         *
         * @param resource the resource indicator
         * @return this builder
         */
        public Builder resource(String resource) {
            this.resource = resource;
            return this;
        }

        /**
         * Builds the {@link OAuth2AuthHandler} with the configured properties.
         *
         * <p>The endpoint, client ID, and client secret are required. Scope and resource
         * parameters are optional.</p>
         *
         * @return a new OAuth2AuthHandler instance
         * @throws RestClientConfigException if endpoint, client ID, or client secret is missing
         */
        @Nullable
        public OAuth2AuthHandler build() {
            // Checked in this order, so only the first missing value is reported.
            if (endpoint == null) {
                throw new RestClientConfigException("OAuth2 endpoint URI is required");
            }
            if (clientId == null) {
                throw new RestClientConfigException("Client ID is required");
            }
            if (clientSecret == null) {
                throw new RestClientConfigException("Client secret is required");
            }

            String creds = Objects.requireNonNull(clientId, "clientId") + ":" + Objects.requireNonNull(clientSecret, "clientSecret");
            // Client credentials are encoded once as a Basic header, for example "id:secret", and
            // sent with every token request.
            String basic = "Basic " + Base64.getEncoder().encodeToString(creds.getBytes(StandardCharsets.UTF_8));
            List<Pair<String, String>> clientCredentials = Collections.singletonList(Pair.of("Authorization", basic));

            return new OAuth2AuthHandler(Objects.requireNonNull(endpoint, "endpoint"), clientCredentials, scope, resource);
        }
    }
}
