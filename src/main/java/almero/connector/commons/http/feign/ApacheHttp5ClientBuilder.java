package almero.connector.commons.http.feign;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.impl.routing.DefaultProxyRoutePlanner;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.util.Timeout;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.ConnectionConfiguration;
import almero.connector.commons.api.TrustStoreConfig;
import almero.connector.commons.http.client.RestClientConfiguration;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.proxy.Proxy;

/**
 * Builder for Apache HttpClient 5 instances with fluent configuration support.
 *
 * <p>This builder simplifies the creation of properly configured HttpClient instances by
 * providing convenience methods to set up:
 * <ul>
 *   <li>Proxy configuration with optional authentication</li>
 *   <li>SSL/TLS with trust store configuration</li>
 *   <li>Connection timeout settings</li>
 *   <li>Connection keep-alive settings</li>
 * </ul>
 *
 * <p>The builder can be configured either by:
 * <ol>
 *   <li>Explicitly setting all properties (proxy, trustStoreConfig, timeout, keepAlive)</li>
 *   <li>Providing a ConnectionConfiguration and using convenience methods (withProxy(), withSsl(), etc.)</li>
 * </ol>
 *
 * <p><strong>Example usage:</strong>
 * <pre>{@code
 * ApacheHttp5ClientBuilder
 *     .create()
 *     .configuration(connectionConfig)
 *     .withProxy()
 *     .withSsl()
 *     .withTimeout()
 *     .ctx(tracingContext)
 *     .build();
 * }</pre>
 *
 * @see ConnectionConfiguration
 * @see CloseableHttpClient
 */
public class ApacheHttp5ClientBuilder {

    /**
     * Default connection timeout (5 minutes in milliseconds).
     */
    public static final long DEFAULT_TIMEOUT = 300_000;

    /**
     * Default connection keep-alive (5 minutes in milliseconds).
     */
    public static final long DEFAULT_KEEP_ALIVE = 300_000;

    /**
     * Captured when the builder is created, not when build() runs. Call ctx(...) to use a
     * different context or none.
     */
    @Nullable
    private TracingContext ctx = TracingContext.current();

    @Nullable
    private ConnectionConfiguration configuration;

    @Nullable
    private TrustStoreConfig trustStoreConfig;

    @Nullable
    private Proxy proxy;

    /**
     * Null for timeout or keepAlive means the 300 000 ms default is applied in
     * configureRequestConfig. Both values are in milliseconds.
     */
    @Nullable
    private Long timeout;

    @Nullable
    private Long keepAlive;

    private ApacheHttp5ClientBuilder() {
    }

    /**
     * Creates a new {@link ApacheHttp5ClientBuilder} instance.
     *
     * @return a new builder instance
     */
    @NotNull
    public static ApacheHttp5ClientBuilder create() {
        return new ApacheHttp5ClientBuilder();
    }

    /**
     * Sets the tracing context for SSL and logging.
     *
     * <p>This method can be called with {@code null} for cases where a tracing context
     * is not available or not needed (e.g., in test scenarios).</p>
     *
     * @param ctx the tracing context, or null if not available
     * @return this builder
     */
    @NotNull
    public ApacheHttp5ClientBuilder ctx(@Nullable TracingContext ctx) {
        this.ctx = ctx;
        return this;
    }

    /**
     * Sets the trust store configuration for SSL/TLS.
     *
     * @param trustStoreConfig the trust store configuration (can be null for default SSL)
     * @return this builder
     */
    @NotNull
    public ApacheHttp5ClientBuilder trustStoreConfig(@Nullable TrustStoreConfig trustStoreConfig) {
        this.trustStoreConfig = trustStoreConfig;
        return this;
    }

    /**
     * Sets the proxy configuration.
     *
     * @param proxy the proxy configuration (can be null for no proxy)
     * @return this builder
     */
    @NotNull
    public ApacheHttp5ClientBuilder proxy(@Nullable Proxy proxy) {
        this.proxy = proxy;
        return this;
    }

    /**
     * Sets the connection timeout in milliseconds.
     *
     * @param timeout the timeout in milliseconds (can be null for default timeout)
     * @return this builder
     */
    @NotNull
    public ApacheHttp5ClientBuilder timeout(@Nullable Long timeout) {
        this.timeout = timeout;
        return this;
    }

    /**
     * Sets the connection keep-alive duration in milliseconds.
     *
     * @param keepAlive the keep-alive duration in milliseconds (can be null for default)
     * @return this builder
     */
    @NotNull
    public ApacheHttp5ClientBuilder keepAlive(@Nullable Long keepAlive) {
        this.keepAlive = keepAlive;
        return this;
    }

    /**
     * Sets the connection configuration.
     *
     * <p>This is required when using convenience methods like {@link #withProxy()},
     * {@link #withSsl()}, etc.</p>
     *
     * @param configuration the connection configuration
     * @return this builder
     */
    @NotNull
    public ApacheHttp5ClientBuilder configuration(@NotNull ConnectionConfiguration configuration) {
        this.configuration = configuration;
        return this;
    }

    /**
     * Configures proxy settings from the connection configuration.
     *
     * <p>This method requires {@link #configuration(ConnectionConfiguration)} to be called first.</p>
     *
     * @return this builder
     * @throws IllegalStateException if configuration is not set
     */
    @NotNull
    public ApacheHttp5ClientBuilder withProxy() {
        if (configuration == null) {
            throw new IllegalStateException("configuration() must be called before withProxy()");
        }
        // Replaces any value given to proxy(), and whichever of the two is called last wins.
        this.proxy = Proxy.builder().configuration(configuration).build();
        return this;
    }

    /**
     * Configures SSL settings from the connection configuration.
     *
     * <p>This method requires {@link #configuration(ConnectionConfiguration)} to be called first.</p>
     *
     * @return this builder
     * @throws IllegalStateException if configuration is not set
     */
    @NotNull
    public ApacheHttp5ClientBuilder withSsl() {
        if (configuration == null) {
            throw new IllegalStateException("configuration() must be called before withSsl()");
        }
        // Replaces any value given to trustStoreConfig(), and whichever of the two is called last
        // wins.
        this.trustStoreConfig = TrustStoreConfig.of(configuration);
        return this;
    }

    /**
     * Configures connection timeout from the connection configuration.
     *
     * <p>This method requires {@link #configuration(ConnectionConfiguration)} to be called first.</p>
     *
     * @return this builder
     * @throws IllegalStateException if configuration is not set
     */
    @NotNull
    public ApacheHttp5ClientBuilder withTimeout() {
        if (configuration == null) {
            throw new IllegalStateException("configuration() must be called before withTimeout()");
        }
        // An absent key sets timeout back to null, discarding an earlier timeout(...) value, so
        // the default applies.
        this.timeout = configuration.getLongOptional(RestClientConfiguration.TIMEOUT).orElse(null);
        return this;
    }

    /**
     * Configures keep-alive from the connection configuration.
     *
     * <p>This method requires {@link #configuration(ConnectionConfiguration)} to be called first.</p>
     *
     * @return this builder
     * @throws IllegalStateException if configuration is not set
     */
    @NotNull
    public ApacheHttp5ClientBuilder withKeepAlive() {
        if (configuration == null) {
            throw new IllegalStateException("configuration() must be called before withKeepAlive()");
        }
        // An absent key sets keepAlive back to null, discarding an earlier keepAlive(...) value,
        // so the default applies.
        this.keepAlive = configuration.getLongOptional(RestClientConfiguration.KEEP_ALIVE).orElse(null);
        return this;
    }

    /**
     * Builds and returns a configured {@link CloseableHttpClient} instance.
     *
     * <p>The client will be configured with the settings specified through the builder methods.
     * Default values will be used for any settings not explicitly configured:</p>
     * <ul>
     *   <li>Timeout: {@value #DEFAULT_TIMEOUT}ms</li>
     *   <li>Keep-alive: {@value #DEFAULT_KEEP_ALIVE}ms</li>
     * </ul>
     *
     * @return a configured CloseableHttpClient instance
     */
    @NotNull
    public CloseableHttpClient build() {
        HttpClientBuilder clientBuilder = HttpClients.custom();

        // Each step sets a separate part of the client builder: the route planner and credentials,
        // the connection manager, and the default request config. A null proxy or trust store
        // leaves the library default for that part.
        configureProxy(clientBuilder);
        configureSsl(clientBuilder);
        configureRequestConfig(clientBuilder);

        return clientBuilder.build();
    }

    /**
     * Configures proxy settings on the HTTP client builder.
     *
     * @param clientBuilder the HTTP client builder to configure
     */
    private void configureProxy(@NotNull HttpClientBuilder clientBuilder) {
        if (proxy == null) {
            return;
        }

        // Configure route planner with proxy
        HttpHost proxyHost = new HttpHost(
                proxy.getScheme(),
                proxy.getHostname(),
                proxy.getPort()
        );

        clientBuilder.setRoutePlanner(new DefaultProxyRoutePlanner(proxyHost));

        // Add proxy authentication if credentials are provided
        String username = proxy.getUsername();
        String password = proxy.getPassword();

        // Both values are needed. A username without a password sends no proxy credentials.
        if (username != null && password != null) {
            BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(
                    new AuthScope(proxyHost),
                    new UsernamePasswordCredentials(username, password.toCharArray())
            );
            // This provider holds only the proxy credentials, and it replaces the client's default
            // credentials provider.
            clientBuilder.setDefaultCredentialsProvider(credsProvider);
        }
    }

    /**
     * Configures SSL/TLS settings on the HTTP client builder.
     *
     * @param clientBuilder the HTTP client builder to configure
     */
    private void configureSsl(@NotNull HttpClientBuilder clientBuilder) {
        if (trustStoreConfig == null) {
            return;
        }

        SSLContext sslContext = trustStoreConfig.createSSLContext(ctx);
        // The hostname verifier is optional. When it is null, DefaultClientTlsStrategy keeps its
        // own hostname verification.
        HostnameVerifier hostnameVerifier = trustStoreConfig.createHostnameVerifier();

        DefaultClientTlsStrategy strategy;
        if (hostnameVerifier != null) {
            strategy = new DefaultClientTlsStrategy(sslContext, hostnameVerifier);
        } else {
            strategy = new DefaultClientTlsStrategy(sslContext);
        }

        // A pooled connection manager is built only when a trust store is set. Otherwise the
        // client keeps the default one from HttpClients.custom().
        clientBuilder.setConnectionManager(
                PoolingHttpClientConnectionManagerBuilder.create()
                        .setTlsSocketStrategy(strategy)
                        .build()
        );
    }

    /**
     * Configures request timeout and keep-alive settings.
     *
     * @param clientBuilder the HTTP client builder to configure
     */
    private void configureRequestConfig(@NotNull HttpClientBuilder clientBuilder) {
        // One value drives the connect, connection-request and response timeouts. For example, a
        // timeout of 30 000 makes each of the three wait up to 30 s.
        long effectiveTimeout = (timeout != null) ? timeout : DEFAULT_TIMEOUT;
        long effectiveKeepAlive = (keepAlive != null) ? keepAlive : DEFAULT_KEEP_ALIVE;

        // The keep-alive set here applies only when the server does not state its own keep-alive
        // duration.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(Timeout.ofMilliseconds(effectiveTimeout))
                .setConnectionRequestTimeout(Timeout.ofMilliseconds(effectiveTimeout))
                .setResponseTimeout(Timeout.ofMilliseconds(effectiveTimeout))
                .setConnectionKeepAlive(Timeout.ofMilliseconds(effectiveKeepAlive))
                .build();

        clientBuilder.setDefaultRequestConfig(requestConfig);
    }
}
