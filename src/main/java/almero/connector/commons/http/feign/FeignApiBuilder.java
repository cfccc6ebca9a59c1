package almero.connector.commons.http.feign;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import feign.Capability;
import feign.Client;
import feign.Contract;
import feign.Feign;
import feign.Logger;
import feign.RequestInterceptor;
import feign.ResponseInterceptor;
import feign.auth.BasicAuthRequestInterceptor;
import feign.codec.Decoder;
import feign.codec.Encoder;
import feign.hc5.ApacheHttp5Client;
import feign.jackson.JacksonDecoder;
import feign.jackson.JacksonEncoder;
import feign.jaxrs.JAXRSContract;
import feign.slf4j.Slf4jLogger;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

import almero.connector.ConnectionConfiguration;
import almero.connector.commons.api.TrustStoreConfig;
import almero.connector.commons.http.feign.cache.CacheCapability;
import almero.connector.commons.proxy.Proxy;

/**
 * Feign API builder that comes with many defaults to handle most connector's API needs.
 * OAuth, token or Basic authentication can be added, and the defaults are meant to be overridden if needed by the
 * connector.
 *
 * @param <T> Feign API class
 */
public class FeignApiBuilder<T> {

  /**
   * Used by CloseableApi.close() to report a client that fails to close.
   */
  private static final org.slf4j.Logger log = LoggerFactory.getLogger(FeignApiBuilder.class);

  // Final fields (configuration and API class passed during the constructor)
  private final Class<T> apiClass;
  private final ConnectionConfiguration configuration;

  /**
   * Passed to Feign as they stand in build(), so every with... call that adds an interceptor must
   * come before build().
   */
  private final List<RequestInterceptor> requestsInterceptors = new ArrayList<>();
  private final List<ResponseInterceptor> responseInterceptors = new ArrayList<>();

  private final List<Capability> capabilities = new ArrayList<>();

  // Reassigned in build(), hence non final
  private Feign.Builder feignBuilder = Feign.builder();

  // The following fields are configuration keys. They are set as fields of the builder so the defaults can be
  // overriden dynamically
  private String endpointKey = "connection.url";
  private String basicAuthUsernameKey = "connection.username";
  private String basicAuthPasswordKey = "connection.password";
  private String oAuthUrlKey = "connection.oauth.endpoint";
  private String oauthClientIdKey = "connection.oauth.client_id";
  private String oauthClientSecretKey = "connection.oauth.client_secret";
  private String defaultOAuthPath = "/oauth2/token";
  private String recordPathKey = "debug.record_http";
  private String recordApiListKey = "debug.record_http_list";

  // The following fields are suppliers that can be over-ridden. Very useful for Unit tests.
  private Contract contract = new JAXRSContract();
  private Encoder encoder = new JacksonEncoder(defaultJsonMapping());
  private Decoder decoder = new JacksonDecoder(defaultJsonMapping());
  /**
   * The default supplier also stores the created client in closeableHttpClient. A supplier set
   * through withClientSupplier leaves that field null.
   */
  private Supplier<Client> clientSupplier = this::defaultClient;

  // Logging
  private Logger.Level logLevel = Logger.Level.BASIC;
  /**
   * Not final so withLogger can replace the default, which is a logger named after apiClass.
   */
  private Slf4jLogger logger;

  /**
   * Set only by defaultClient(), so it is null before build() and whenever a custom client
   * supplier is used. Each build() with the default supplier creates a new client and overwrites
   * this reference.
   */
  private Closeable closeableHttpClient;

  private boolean dismiss404 = false;

  private FeignApiBuilder(Class<T> apiClass, ConnectionConfiguration configuration) {
    this.apiClass = apiClass;
    this.configuration = configuration;
    this.logger = new Slf4jLogger(apiClass);
  }

  /**
   * Create the builder with the API class and the configuration
   *
   * @param apiClass      API class that will be used to implement the interface
   * @param configuration connection configuration
   * @param <T>           type parameter
   * @return instance of feign builder wrapper
   */
  public static <T> FeignApiBuilder<T> create(Class<T> apiClass, ConnectionConfiguration configuration) {
    return new FeignApiBuilder<>(apiClass, configuration);
  }

  /**
   * Create the Feign API based on the configured parameters
   *
   * @return feign API implementation
   */
  public T build() {
    // The endpoint is read here rather than at creation, so withEndpointKey still applies if
    // called before build(). A missing or empty value throws before any HTTP client is created.
    String endpoint = configuration.getStringOptional(endpointKey)
                                   .filter(e -> !e.isEmpty())
                                   .orElseThrow(() -> new IllegalArgumentException("Endpoint must be defined"));
    // clientSupplier.get() runs once per build(), so the default supplier opens a new HTTP client
    // on every call.
    feignBuilder = feignBuilder.client(clientSupplier.get())
                               .contract(contract)
                               .encoder(encoder)
                               .decoder(decoder)
                               .requestInterceptors(requestsInterceptors)
                               .responseInterceptors(responseInterceptors)
                               .logger(logger)
                               .logLevel(logLevel);
    this.capabilities.forEach(feignBuilder::addCapability);
    // Nothing turns this back off once withDissmiss404() has been called.
    if(dismiss404) feignBuilder.dismiss404();
    return feignBuilder.target(apiClass, endpoint);
  }

  /**
   * Create the Feign API based on the configured parameters
   *
   * @return feign CloseableApi implementation containing Api and CloseableHttpClient
   */
  public CloseableApi<T> buildWithClosableHttpClient(){
    // build() must run first: it is what makes defaultClient() set closeableHttpClient, which is
    // read on the next line.
    T api = this.build();
    return new CloseableApi<>(api, this.closeableHttpClient);
  }

  /**
   * This api handles the typed api class and the closeable httpclient.
   * @param <T> typed api class
   */
  public static class CloseableApi<T> {

    private final T api;
    /**
     * Null when the API was built with a custom client supplier; close() checks for that.
     */
    private final Closeable closeableHttpClient;

    public CloseableApi(T api, Closeable closeableHttpClient) {
      this.api = api;
      this.closeableHttpClient = closeableHttpClient;
    }

    public T getApi() {
      return api;
    }

    public Closeable getCloseableHttpClient() {
      return closeableHttpClient;
    }

    /**
     * Does nothing when there is no client. An IOException is only logged, never rethrown.
     */
    public void close() {
      try {
        if (getCloseableHttpClient() != null) {
          getCloseableHttpClient().close();
        }
      } catch (IOException e) {
        log.warn("Could not close current connection");
      }
    }
  }

  @NotNull
  private Client defaultClient() {
    // Trust store, proxy, keep-alive and timeout all come from the same configuration. Keep-alive
    // and timeout pass null when their keys are absent.
    CloseableHttpClient httpClient = ApacheHttp5ClientBuilder.create()
        .trustStoreConfig(TrustStoreConfig.of(configuration))
        .proxy(Proxy.builder().configuration(configuration).build())
        .keepAlive(configuration.getLongOptional("connection.keep_alive").orElse(null))
        .timeout(configuration.getLongOptional("connection.timeout").orElse(null))
        .build();
    closeableHttpClient = httpClient;
    Client client = new ApacheHttp5Client(httpClient);
    String recordPath = configuration.getStringOptional(recordPathKey).orElse(null);
    List<String> recordApiList = configuration.getList(recordApiListKey);
    // Recording is enabled only when a non-empty record path is configured. The API list is passed
    // as read and may be empty.
    if (!StringUtils.isEmpty(recordPath)) {
      client = new RecordingFeignClient(client, Path.of(recordPath), recordApiList);
    }
    return client;
  }

  /**
   * Authenticate using basic auth.
   *
   * @return the builder to chain actions
   */
  public FeignApiBuilder<T> withBasicAuth() {
    // An interceptor is added only when both username and password are present. If either is
    // missing, nothing is added and nothing is logged. Each call adds another interceptor.
    configuration.getStringOptional(basicAuthUsernameKey)
        .flatMap(
            user ->
                configuration
                    .getStringOptional(basicAuthPasswordKey)
                    .map(pass -> new BasicAuthRequestInterceptor(user, pass)))
        .ifPresent(requestsInterceptors::add);
    return this;
  }

  /**
   * Authenticate using a token or an OAuth2 process in case there is no token to used.
   * @return the builder to chain actions
   */
  public FeignApiBuilder<T> withTokenOrOAuth2Auth() {
    // Presence of connection.token alone selects token auth; otherwise the OAuth2 setup runs.
    Optional<String> token = configuration.getStringOptional("connection.token");
    if (token.isPresent()) {
      return this.withTokenAuth();
    } else {
      return this.withOAuth2();
    }
  }

  /**
   * Authenticate using a token
   *
   * @return the builder to chain actions
   */
  public FeignApiBuilder<T> withTokenAuth(){
    // Unlike the other keys, "connection.token" cannot be overridden.
    Optional<String> token = configuration.getStringOptional("connection.token");
    token.ifPresent(s -> requestsInterceptors.add(BearerAuthInterceptor.of(s)));
    return this;
  }

  /**
   * Authenticate using an OAuth process (standard OAuth).
   *
   * @return the builder to chain actions
   */
  public FeignApiBuilder<T> withOAuth2() {
    // A non-empty OAuth endpoint wins. Otherwise the endpoint gets defaultOAuthPath appended, e.g.
    // "X" becomes "X/oauth2/token". This is resolved before the credentials are checked, so it
    // throws when no endpoint is set even if no client id or secret is configured.
    String tokenEndpoint =
        configuration
            .getStringOptional(oAuthUrlKey)
            .filter(StringUtils::isNotEmpty)
            .orElseGet(
                () ->
                    configuration
                        .getStringOptional(endpointKey)
                        .filter(e -> !e.isEmpty())
                        .orElseThrow(
                            () -> new IllegalArgumentException("Endpoint must be defined"))
                        + defaultOAuthPath);

    Optional<String> clientId = configuration.getStringOptional(oauthClientIdKey);
    Optional<String> clientSecret = configuration.getStringOptional(oauthClientSecretKey);

    // Without both credentials, only a warning is logged and requests go out with no Authorization
    // header.
    if (clientId.isPresent() && clientSecret.isPresent()) {
      // The trust store and the proxy are passed on, as the default HTTP client takes them. The
      // interceptor owns its own HTTP client, which CloseableApi.close() does not close.
      requestsInterceptors.add(
          OAuth2FeignInterceptor.builder()
              .endpoint(tokenEndpoint)
              .clientId(clientId.get())
              .clientSecret(clientSecret.get())
              .trustStoreConfig(TrustStoreConfig.of(configuration))
              .proxy(Proxy.builder().configuration(configuration).build())
              .build());
    } else {
      log.warn("No valid OAuth configuration");
    }
    return this;
  }

  /**
   * Add request interceptor to the interceptor list.
   *
   * @param requestInterceptor interceptor to add
   * @return the builder to chain actions
   */
  public FeignApiBuilder<T> withRequestInterceptor(RequestInterceptor requestInterceptor) {
    requestsInterceptors.add(requestInterceptor);
    return this;
  }

  /**
   * Add response interceptor to the interceptor list.
   *
   * @param responseInterceptor interceptor to add
   * @return the builder to chain actions
   */
  public FeignApiBuilder<T> withResponseInterceptor(ResponseInterceptor responseInterceptor) {
    responseInterceptors.add(responseInterceptor);
    return this;
  }

  /**
   * @param endpointKey defaults to "connection.url"
   * @return the builder to chain actions
   */
  public FeignApiBuilder<T> withEndpointKey(String endpointKey) {
    // This key is read both in build() and in withOAuth2(), so set it before calling withOAuth2().
    this.endpointKey = endpointKey;
    return this;
  }

  /**
   * @param basicAuthUsernameKey defaults to "connection.username"
   * @return the builder to chain actions
   */
  public FeignApiBuilder<T> withBasicAuthUsernameKey(String basicAuthUsernameKey) {
    // Key setters must be called before the with... method that reads them, e.g. this one before
    // withBasicAuth().
    this.basicAuthUsernameKey = basicAuthUsernameKey;
    return this;
  }

  /**
   * @param basicAuthPasswordKey defaults to "connection.password"
   * @return the builder to chain actions
   */
  public FeignApiBuilder<T> withBasicAuthPasswordKey(String basicAuthPasswordKey) {
    this.basicAuthPasswordKey = basicAuthPasswordKey;
    return this;
  }

  /**
   * @param defaultOAuthPath defaults to "/oauth2/token"
   * @return the builder to chain actions
   */
  public FeignApiBuilder<T> withDefaultOAuthPath(String defaultOAuthPath) {
    // Appended as is to the endpoint, so it needs its own leading slash.
    this.defaultOAuthPath = defaultOAuthPath;
    return this;
  }

  /**
   * @param oauthClientIdKey defaults to "connection.oauth.client_id"
   * @return the builder to chain actions
   */
  public FeignApiBuilder<T> withOauthClientIdKey(String oauthClientIdKey) {
    this.oauthClientIdKey = oauthClientIdKey;
    return this;
  }

  /**
   * @param oauthClientSecretKey defaults to "connection.oauth.client_secret"
   * @return the builder to chain actions
   */
  public FeignApiBuilder<T> withOauthClientSecretKey(String oauthClientSecretKey) {
    this.oauthClientSecretKey = oauthClientSecretKey;
    return this;
  }

  /**
   * @param oAuthUrlKey defaults to "connection.oauth.endpoint"
   * @return the builder to chain actions
   */
  public FeignApiBuilder<T> withOAuthUrlKey(String oAuthUrlKey) {
    this.oAuthUrlKey = oAuthUrlKey;
    return this;
  }

  /**
   * @param recordPathKey Path where the HTTP resourced will be stored. Defaults "debug.record_http"
   * @return the builder to chain actions
   */
  public FeignApiBuilder<T> withRecordPathKey(String recordPathKey) {
    this.recordPathKey = recordPathKey;
    return this;
  }

  /**
   * @param recordApiListKey List of the HTTP resources that are going to be recorded.
   *     Defaults to "debug.record_http_list".
   * @return the builder to chain actions
   */
  public FeignApiBuilder<T> withRecordApiListKey(String recordApiListKey) {
    this.recordApiListKey = recordApiListKey;
    return this;
  }

  /**
   * @param contract Feign contract to be used. Useful for testing, by default uses a {@link
   *     JAXRSContract}.
   * @return the builder to chain actions
   */
  public FeignApiBuilder<T> withContract(Contract contract) {
    this.contract = contract;
    return this;
  }

  /**
   * @param encoder Encoder to encode calls (JSON by default)
   * @return the builder to chain actions
   */
  public FeignApiBuilder<T> withEncoder(Encoder encoder) {
    this.encoder = encoder;
    return this;
  }

  /**
   * @param decoder Decoder to decode responses (JSON by default)
   * @return the builder to chain actions
   */
  public FeignApiBuilder<T> withDecoder(Decoder decoder) {
    this.decoder = decoder;
    return this;
  }

  /**
   * @param clientSupplier {@link Client} to be used. Useful if additional configuration is needed
   *     or for testing purpose.
   * @return the builder to chain actions
   */
  public FeignApiBuilder<T> withClientSupplier(Supplier<Client> clientSupplier) {
    // With a custom supplier, closeableHttpClient stays null and CloseableApi.close() closes
    // nothing.
    this.clientSupplier = clientSupplier;
    return this;
  }

  /**
   * @param logLevel {@link Logger.Level} to be used. By default level is set to {@link
   *     feign.Logger.Level#BASIC}
   * @return the builder to chain actions
   */
  public FeignApiBuilder<T> withLogLevel(Logger.Level logLevel) {
    this.logLevel = logLevel;
    return this;
  }

  /**
   * Dismiss 404 http status instead of throwing an exception
   *
   * @return the builder to chain actions
   */
  public FeignApiBuilder<T> withDissmiss404() {
    this.dismiss404 = true;
    return this;
  }

  /**
   * @param logger Logger instance to be used. Useful if you need to customize the output. By
   *     default a SLF4j logger instance with the apiClass paremeter name is going to be used
   * @return the builder to chain actions
   */
  public FeignApiBuilder<T> withLogger(Slf4jLogger logger) {
    this.logger = logger;
    return this;
  }

  /**
   * @return the builder to chain actions
   */
  public FeignApiBuilder<T> withCacheCapability() {
    // Each call registers another CacheCapability.
    this.capabilities.add(new CacheCapability());
    return this;
  }

  /**
   * Switch the encoding/decoding to XML
   *
   * @return the builder to chain actions
   */
  public FeignApiBuilder<T> withXmlEncoding() {
    // One mapper is shared by the encoder and decoder. A later withEncoder or withDecoder call
    // still overrides it, so call order decides which one is used.
    ObjectMapper xmlMapper = defaultXmlMapping();
    encoder = new JacksonEncoder(xmlMapper);
    decoder = new JacksonDecoder(xmlMapper);
    return this;
  }

  private static ObjectMapper defaultXmlMapping() {
    return XmlMapper.builder()
                    .configure(
                        DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .addModule(new Jdk8Module())
                    .build();
  }

  /**
   * Unknown properties are ignored so extra fields in responses do not fail decoding. Jdk8Module
   * adds support for Optional. Each call returns a new mapper, so the default encoder and decoder
   * do not share one.
   */
  private static ObjectMapper defaultJsonMapping() {
    return JsonMapper.builder()
                     .configure(
                         DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                     .addModule(new Jdk8Module())
                     .build();
  }

  /**
   * Null until build() has run with the default client supplier.
   */
  public Closeable getCloseableHttpClient() {
    return closeableHttpClient;
  }
}
