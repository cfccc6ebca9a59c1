/*
 * Adds an OAuth2 client-credentials bearer token to each Feign request. apply fetches a token
 * lazily on the first request, and again once the cached one has passed its expiry. It posts a
 * form to the token endpoint over an HTTP client that the interceptor owns and shuts in close. The
 * token and its expiry are shared state guarded by apply's lock, so concurrent requests wait for a
 * single refresh instead of each posting. The Builder checks the required settings and creates
 * that HTTP client with the given trust store and proxy.
 */
package almero.connector.commons.http.feign;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.io.Closeable;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.commons.api.TrustStoreConfig;
import almero.connector.commons.http.client.HttpClientException;
import almero.connector.commons.http.client.auth.OAuth2AccessTokenResponse;
import almero.connector.commons.proxy.Proxy;

public class OAuth2FeignInterceptor implements RequestInterceptor, Closeable {

    /**
     * Margin subtracted from the server-given lifetime, so the token is renewed shortly before it
     * really expires.
     */
    private static final int DEFAULT_EXPIRY_BUFFER_SECONDS = 30;

    private final CloseableHttpClient httpClient;
    private final String endpoint;
    private final String clientId;
    private final String clientSecret;
    @Nullable
    private final String scope;
    @Nullable
    private final String resource;
    private final int expiryBufferSeconds;
    private final ObjectMapper objectMapper;

    /**
     * accessToken and expiresAt are assigned together, only after a successful refresh, so
     * expiresAt is non-null whenever accessToken is.
     */
    @Nullable
    private String accessToken;
    @Nullable
    private Instant expiresAt;

    public OAuth2FeignInterceptor(String endpoint,
                                  String clientId,
                                  String clientSecret,
                                  @Nullable String scope,
                                  @Nullable String resource,
                                  int expiryBufferSeconds,
                                  CloseableHttpClient httpClient) {
        this.endpoint = endpoint;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.scope = scope;
        this.resource = resource;
        this.expiryBufferSeconds = expiryBufferSeconds;
        this.httpClient = httpClient;
        this.objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @NotNull
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public synchronized void apply(RequestTemplate template) {
        // The null check runs first, which keeps isAfter from ever receiving a null expiresAt. A
        // failed refresh throws out of apply, so no header is added and the previous state is kept
        // for the next attempt.
        if (accessToken == null || Instant.now().isAfter(expiresAt)) {
            refreshToken();
        }
        template.header("Authorization", "Bearer " + accessToken);
    }

    @Override
    public void close() throws IOException {
        httpClient.close();
    }

    private void refreshToken() {
        HttpPost request = new HttpPost(endpoint);
        List<BasicNameValuePair> params = new ArrayList<>();
        // The client credentials travel in the form body. scope and resource are added only when
        // they were configured.
        params.add(new BasicNameValuePair("grant_type", "client_credentials"));
        params.add(new BasicNameValuePair("client_id", clientId));
        params.add(new BasicNameValuePair("client_secret", clientSecret));
        if (scope != null) {
            params.add(new BasicNameValuePair("scope", scope));
        }
        if (resource != null) {
            params.add(new BasicNameValuePair("resource", resource));
        }
        request.setEntity(new UrlEncodedFormEntity(params));

        try {
            OAuth2AccessTokenResponse tokenResponse = httpClient.execute(request, response -> {
                int status = response.getCode();
                // Any status outside 200–299, or a response without a body, counts as a failure,
                // so an error page is never parsed as a token.
                if (status < 200 || status >= 300 || response.getEntity() == null) {
                    throw new HttpClientException("OAuth2 token request failed with status " + status);
                }
                // Extra fields in the token JSON do not fail parsing, because the constructor's
                // mapper ignores unknown properties.
                return objectMapper.readValue(EntityUtils.toString(response.getEntity()), OAuth2AccessTokenResponse.class);
            });

            String newAccessToken = tokenResponse.getAccessToken();
            // A missing or blank token is rejected before any field is updated, so the cached
            // token and expiry stay as they were.
            if (newAccessToken == null || newAccessToken.isBlank()) {
                throw new HttpClientException("OAuth2 new access token response does not contain a valid access token");
            }

            accessToken = newAccessToken;
            // Example: a lifetime of 3600 seconds with the default 30-second buffer sets expiresAt
            // 3570 seconds from now. A lifetime at or below the buffer gives an expiry already
            // past, so the next apply refreshes again.
            expiresAt = Instant.now().plusSeconds(tokenResponse.getExpiresIn() - expiryBufferSeconds);
        } catch (IOException e) {
            // I/O failures during the token call are rewrapped as HttpClientException, keeping the
            // original cause.
            throw new HttpClientException("OAuth2 token request failed", e);
        }
    }

    public static class Builder {
        @Nullable
        private String endpoint;
        @Nullable
        private String clientId;
        @Nullable
        private String clientSecret;
        @Nullable
        private String scope;
        @Nullable
        private String resource;
        @Nullable
        private TrustStoreConfig trustStoreConfig;
        @Nullable
        private Proxy proxy;
        /**
         * Boxed so that an unset value can be detected and replaced by
         * DEFAULT_EXPIRY_BUFFER_SECONDS in build.
         */
        @Nullable
        private Integer expiryBufferSeconds;

        private Builder() {
        }

        @NotNull
        public Builder endpoint(@NotNull String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        @NotNull
        public Builder clientId(@NotNull String clientId) {
            this.clientId = clientId;
            return this;
        }

        @NotNull
        public Builder clientSecret(@NotNull String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        @NotNull
        public Builder scope(@Nullable String scope) {
            this.scope = scope;
            return this;
        }

        @NotNull
        public Builder resource(@Nullable String resource) {
            this.resource = resource;
            return this;
        }

        @NotNull
        public Builder trustStoreConfig(@Nullable TrustStoreConfig trustStoreConfig) {
            this.trustStoreConfig = trustStoreConfig;
            return this;
        }

        @NotNull
        public Builder proxy(@Nullable Proxy proxy) {
            this.proxy = proxy;
            return this;
        }

        @NotNull
        public Builder expiryBufferSeconds(int expiryBufferSeconds) {
            this.expiryBufferSeconds = expiryBufferSeconds;
            return this;
        }

        @NotNull
        public OAuth2FeignInterceptor build() {
            // endpoint, clientId and clientSecret must have been set, or build throws
            // NullPointerException naming the missing one. The trust store and proxy may be null
            // and are passed on as given. Each call creates a new HTTP client, which the returned
            // interceptor owns.
            return new OAuth2FeignInterceptor(
                    Objects.requireNonNull(endpoint, "endpoint"),
                    Objects.requireNonNull(clientId, "clientId"),
                    Objects.requireNonNull(clientSecret, "clientSecret"),
                    scope,
                    resource,
                    expiryBufferSeconds != null ? expiryBufferSeconds : DEFAULT_EXPIRY_BUFFER_SECONDS,
                    ApacheHttp5ClientBuilder.create()
                    .trustStoreConfig(trustStoreConfig)
                    .proxy(proxy)
                    .build()
            );
        }
    }
}
