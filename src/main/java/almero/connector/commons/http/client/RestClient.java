/*
 * A reusable HTTP client over Apache HttpClient 5 sends GET, HEAD and POST requests below a base
 * endpoint and turns each response into a typed value or a status-specific exception. Every public
 * request method builds or receives a RestRequest and passes it to execute, which picks the
 * authenticated or the plain flow. Both flows go through prepareUri and prepareHeaders, then call,
 * which runs the request and hands the body to createRawRestResponse, readFileBody or
 * readObjectBody. All instances share the static logger and body mappers, while each instance may
 * hold one HttpClientContext whose cookie store persists across its calls. Builder assembles the
 * underlying client from the proxy, trust store, cookie policy, timeout, keep-alive and retry
 * settings, and build refuses to run without an endpoint.
 */
package almero.connector.commons.http.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.HttpRequestRetryStrategy;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpHead;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.DefaultHttpRequestRetryStrategy;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.impl.routing.DefaultProxyRoutePlanner;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.ConnectionConfiguration;
import almero.connector.commons.api.ApiUrl;
import almero.connector.commons.api.TrustStoreConfig;
import almero.connector.commons.http.client.auth.AuthHandler;
import almero.connector.commons.json.JsonParsingException;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.proxy.Proxy;
import almero.connector.commons.util.Lazy;
import almero.connector.commons.util.ObjectUtil;
import almero.connector.commons.util.Pair;
import almero.connector.commons.xml.XmlDeserializationException;

/**
 * Closing an instance closes the one CloseableHttpClient that every request of this instance runs
 * through, so all calls must be finished before close.
 */
public class RestClient implements Closeable {
    /**
     * Log field names shared by the success, failure and error entries, so one request line and
     * status can be matched across the entries of a single call.
     */
    private static final String HTTP_REQUEST_KEY = "http_request";
    private static final String HTTP_STATUS_KEY = "http_status";
    /**
     * Header names whose values maskHeaders replaces with "***" in the request trace log; the
     * match ignores case, so "authorization" is masked as well as "Authorization".
     */
    private static final List<String> SENSITIVE_HEADERS_KEY = List.of(
            "Authorization",
            "Proxy-Authorization",
            "Cookie",
            "Set-Cookie",
            "X-Api-Key",
            "X-Amz-Security-Token",
            "X-Amz-Credential",
            "X-Amz-Signature",
            "X-Amz-Date",
            "X-CSRF-Token",
            "X-Auth-Token",
            "X-Access-Token",
            "X-Refresh-Token",
            "X-Api-Secret"
    );
    @NotNull
    private static final SimpleLogger log = SimpleLogger.of(RestClient.class);
    /**
     * Stateless mappers shared by all instances; readObjectBody picks one per response by content
     * type, and prepareBody uses the JSON or XML one to write request bodies.
     */
    @NotNull
    private static final HttpJsonMapper jsonMapper = HttpJsonMapper.of();
    @NotNull
    private static final HttpYamlMapper yamlMapper = HttpYamlMapper.of();
    @NotNull
    private static final HttpXmlMapper xmlMapper = HttpXmlMapper.of();
    @NotNull
    private static final HttpZipMapper zipMapper = HttpZipMapper.of();
    @NotNull
    private static final HttpCsvMapper csvMapper = HttpCsvMapper.of();
    @NotNull
    private static final HttpOctetStreamMapper octetMapper = HttpOctetStreamMapper.of();
    @NotNull
    private static final HttpPlainTextMapper textMapper = HttpPlainTextMapper.of();

    @NotNull
    private final String apiName;
    @NotNull
    private final URI endpoint;
    @NotNull
    private final CloseableHttpClient client;
    @Nullable
    private final AuthHandler authHandler;
    /**
     * Non-null only when Builder.enableCookies was set; it carries the cookie store that getCookie
     * reads and that call reuses, or copies into a per-request context, on every request.
     */
    @Nullable
    private final HttpClientContext context;
    @Nullable
    private final Long timeout;
    @Nullable
    private final Long keepAlive;

    public RestClient(
            @NotNull String apiName,
            @NotNull URI endpoint,
            @NotNull CloseableHttpClient client,
            @Nullable AuthHandler authHandler,
            @Nullable HttpClientContext context,
            @Nullable Long timeout,
            @Nullable Long keepAlive) {
        this.apiName = apiName;
        this.endpoint = endpoint;
        this.client = client;
        this.authHandler = authHandler;
        this.context = context;
        this.timeout = timeout;
        this.keepAlive = keepAlive;
    }

    /**
     * Scans the held cookie store for the first cookie whose name equals key, ignoring case, and
     * returns its value; null when cookies are disabled (no context) or when no cookie matches.
     */
    @Nullable
    public String getCookie(String key) {
        return context != null
                ? context.getCookieStore().getCookies().stream()
                .filter(c -> key.equalsIgnoreCase(c.getName()))
                .findFirst()
                .map(Cookie::getValue)
                .orElse(null)
                : null;
    }

    /**
     * The Builder constructor rejects a null apiName, and ctx is later used to normalize the
     * endpoint and to create the SSL context.
     */
    public static Builder builder(@NotNull TracingContext ctx, String apiName) {
        return new Builder(ctx, apiName);
    }

    /**
     * Convenience wrapper: wraps the path and options into a RestRequest with no query parameters
     * and delegates to get(RestRequest); the TypeReference overload below serves generic response
     * types such as lists.
     */
    @SuppressWarnings("java:S116")
    @Nullable
    public <T> T get(@NotNull TracingContext ctx, @NotNull String resourcePath, @Nullable Class<T> responseType,
                     RestOptions... options) throws RestException {
        return get(RestRequest.builder(responseType)
                .ctx(ctx)
                .path(resourcePath)
                .options(options)
                .build());
    }

    @SuppressWarnings("java:S116")
    @Nullable
    public <T> T get(@NotNull TracingContext ctx, @NotNull String resourcePath, @Nullable TypeReference<T> responseType,
                     RestOptions... options) throws RestException {
        return get(RestRequest.builder(responseType)
                .ctx(ctx)
                .path(resourcePath)
                .options(options)
                .build());
    }

    /**
     * The given query parameters are appended after any authentication parameters, in list order,
     * by prepareUri.
     */
    @SuppressWarnings("java:S116")
    @Nullable
    public <T> T get(@NotNull TracingContext ctx, @NotNull String resourcePath,
                     @NotNull List<Pair<String, String>> queryParams, @Nullable Class<T> responseType,
                     RestOptions... options) throws RestException {
        return get(RestRequest.builder(responseType)
                .ctx(ctx)
                .path(resourcePath)
                .queryParams(queryParams)
                .options(options)
                .build());
    }

    @SuppressWarnings("java:S116")
    @Nullable
    public <T> T get(@NotNull TracingContext ctx, @NotNull String resourcePath,
                     @NotNull List<Pair<String, String>> queryParams, @Nullable TypeReference<T> responseType,
                     RestOptions... options) throws RestException {
        return get(RestRequest.builder(responseType)
                .ctx(ctx)
                .path(resourcePath)
                .queryParams(queryParams)
                .options(options)
                .build());
    }

    /**
     * Runs the same pipeline as get with an HttpHead; since a HEAD response carries no entity,
     * call returns null unless the response type is RestResponse.
     */
    @Nullable
    public <T> T head(@NotNull RestRequest<T> restRequest) {
        return execute(restRequest, HttpHead::new);
    }

    @Nullable
    public <T> T get(@NotNull RestRequest<T> restRequest) {
        return execute(restRequest, HttpGet::new);
    }

    @Nullable
    public <T> T post(@NotNull TracingContext ctx, @NotNull String resourcePath, @NotNull Object requestBody,
                      @Nullable Class<T> responseType, RestOptions... options) {
        return post(RestRequest.builder(responseType)
                .ctx(ctx)
                .path(resourcePath)
                .options(options)
                .build(), requestBody);
    }

    @Nullable
    public <T> T post(@NotNull TracingContext ctx, @NotNull String resourcePath, @NotNull Object requestBody,
                      @Nullable TypeReference<T> responseType, RestOptions... options) {
        return post(RestRequest.builder(responseType)
                .ctx(ctx)
                .path(resourcePath)
                .options(options)
                .build(), requestBody);
    }

    /**
     * The lambda runs once per attempt, so when authenticatePrepareAndCall retries after a 401 the
     * body is serialized again into a fresh entity.
     */
    @Nullable
    public <T> T post(@NotNull RestRequest<T> restRequest, @NotNull Object requestBody) {
        return execute(restRequest, uri -> {
            HttpPost request = new HttpPost(uri);
            request.setEntity(prepareBody(restRequest.ctx(), requestBody, restRequest.options()));
            return request;
        });
    }

    /**
     * With FORM_ENCODED the body must be a Map: each key and value goes through Objects.toString
     * with "" for null, so {a=null, b=1} becomes "a=&b=1" in UTF-8. Any other body type with that
     * option is logged with its class name and fails with RestClientException. Without it, XML or
     * XML_QUERY selects the XML writer and everything else is written as JSON.
     */
    private HttpEntity prepareBody(@Nullable TracingContext ctx, @NotNull Object requestBody, Set<RestOptions> options) {
        if (options.contains(RestOptions.FORM_ENCODED)) {
            if (requestBody instanceof Map) {
                List<BasicNameValuePair> body = ((Map<?, ?>) requestBody).entrySet().stream()
                        .map(e -> new BasicNameValuePair(Objects.toString(e.getKey(), ""),
                                Objects.toString(e.getValue(), "")))
                        .collect(Collectors.toList());
                return new UrlEncodedFormEntity(body, StandardCharsets.UTF_8);
            } else {
                throw log
                        .entry(apiName + "_restapi_post_form_encoded_body_not_map")
                        .context(ctx)
                        .with("body_class", requestBody.getClass().getName())
                        .exception(RestClientException::new);
            }
        } else {
            if (options.contains(RestOptions.XML) || options.contains(RestOptions.XML_QUERY)) {
                return xmlMapper.writeAsEntity(requestBody);
            } else {
                return jsonMapper.writeAsEntity(requestBody);
            }
        }
    }

    @Nullable
    private <T> T execute(@NotNull RestRequest<T> restRequest,
                          @NotNull Function<URI, HttpUriRequest> requestBuilder) {
        // Authentication is applied only when a handler was configured and the request does not
        // carry NO_AUTH.
        if (authHandler != null && !restRequest.options().contains(RestOptions.NO_AUTH)) {
            return authenticatePrepareAndCall(restRequest, requestBuilder);
        } else {
            return prepareAndCall(restRequest, requestBuilder);
        }
    }

    @Nullable
    private <T> T prepareAndCall(@NotNull RestRequest<T> restRequest,
                                 @NotNull Function<URI, HttpUriRequest> requestBuilder) {
        // An empty authentication list means maskParams later has nothing to hide in the logged
        // request line.
        URI uri = prepareUri(restRequest, Collections.emptyList());
        HttpUriRequest request = requestBuilder.apply(uri);
        prepareHeaders(restRequest, request);
        return call(restRequest.ctx(), request, restRequest.responseType(), restRequest.options(),
                restRequest.timeout(), restRequest.keepAlive(), Collections.emptyList());
    }

    /**
     * Runs at most two attempts when the handler allows a retry on 401: the first
     * HttpUnauthorizedException resets the handler, and the loop then fetches fresh parameters and
     * headers and rebuilds the whole request. A second 401, or a first one when no retry is
     * allowed, is rethrown. Any other exception leaves the loop on the first attempt.
     */
    @Nullable
    private <T> T authenticatePrepareAndCall(@NotNull RestRequest<T> restRequest,
                                             @NotNull Function<URI, HttpUriRequest> requestBuilder) {
        // The field is nullable, and execute already checked it before choosing this path.
        Objects.requireNonNull(authHandler, "authHandler");
        boolean retry = authHandler.retryOnUnauthorized();
        while (true) {
            // Fetched before the URI is built because prepareUri places these parameters in the
            // query string, ahead of the request's own parameters.
            List<Pair<String, String>> authParams = authHandler.authenticationParams(restRequest.ctx(), this);
            URI uri = prepareUri(restRequest, authParams);
            HttpUriRequest request = requestBuilder.apply(uri);
            prepareHeaders(restRequest, request);
            // Added after the request's own headers with addHeader, which appends rather than
            // replaces, so a header of the same name from the request stays present as well.
            for (Pair<String, String> header: authHandler.authenticationHeaders(restRequest.ctx(), this)) {
                request.addHeader(header.getKey(), header.getValue());
            }

            try {
                return call(restRequest.ctx(), request, restRequest.responseType(), restRequest.options(),
                        restRequest.timeout(), restRequest.keepAlive(), authParams);
            } catch (HttpUnauthorizedException e) {
                if (!retry) {
                    throw e;
                }
                retry = false;
                authHandler.reset();
            }
        }
    }

    @NotNull
    private <T> URI prepareUri(@NotNull RestRequest<T> restRequest, @NotNull List<Pair<String, String>> authParams) {
        URI base = ObjectUtil.defaultTo(restRequest.base(), endpoint);
        URIBuilder uriBuilder = new URIBuilder(base);
        uriBuilder.appendPathSegments(restRequest.path());
        for (Pair<String, String> p: authParams) {
            uriBuilder.addParameter(p.getKey(), p.getValue());
        }
        for (Pair<String, String> p: restRequest.queryParams()) {
            uriBuilder.addParameter(p.getKey(), p.getValue());
        }
        // Normalization runs before the trailing-slash check, so the slash is appended to the
        // already normalized path.
        uriBuilder.normalizeSyntax();
        try {
            String path = uriBuilder.getPath();
            // With PATH_TRAILING_SLASH, "/v1/items" becomes "/v1/items/"; a path that already ends
            // in "/" is left unchanged, so a second slash is never added.
            if (restRequest.options().contains(RestOptions.PATH_TRAILING_SLASH)
                    && path != null && !path.endsWith("/")) {
                uriBuilder.setPath(path + "/");
            }
            return uriBuilder.build();
        } catch (URISyntaxException e) {
            // The partially built URI is logged with the request context, and the syntax error is
            // wrapped in a RestClientException.
            throw log.entry(apiName + "_restapi_prepare_uri_error")
                    .context(restRequest.ctx())
                    .with("uri", uriBuilder.toString())
                    .exception(e, RestClientException::new);
        }
    }

    /**
     * Copies the request's own headers first, then adds a single Accept header listing the
     * accepted types joined by commas.
     */
    private <T> void prepareHeaders(@NotNull RestRequest<T>  restRequest, @NotNull HttpUriRequest request) {
        for (Pair<String, String> header: restRequest.headers()) {
            request.addHeader(header.getKey(), header.getValue());
        }
        List<AcceptedType> acceptedTypes = restRequest.accept();
        // Defaults apply only when the request names no accepted types: DOWNLOAD_FILE accepts
        // anything, XML or XML_RESPONSE accepts the two XML types, and every other request accepts
        // JSON.
        if (acceptedTypes.isEmpty()) {
            Set<RestOptions> options = restRequest.options();
            if (options.contains(RestOptions.DOWNLOAD_FILE)) {
                acceptedTypes = Collections.singletonList(AcceptedType.ANY);
            } else if (options.contains(RestOptions.XML) || options.contains(RestOptions.XML_RESPONSE)) {
                acceptedTypes = Arrays.asList(AcceptedType.APPLICATION_XML, AcceptedType.TEXT_XML);
            } else {
                acceptedTypes = Collections.singletonList(AcceptedType.JSON);
            }
        }
        request.addHeader(
                "Accept",
                acceptedTypes
                        .stream()
                        .map(Object::toString)
                        .collect(Collectors.joining(","))
        );
    }

    @Nullable
    private <T> T call(
            @Nullable TracingContext ctx,
            @NotNull HttpUriRequest request,
            @NotNull JavaType responseType,
            Set<RestOptions> options,
            Long requestTimeout,
            Long requestKeepAlive,
            @NotNull List<Pair<String, String>> authParams) {
        // The request line is built only if a log entry that uses it is actually emitted, and the
        // values of the authentication parameters in it are masked.
        Lazy<String> lazy = Lazy.of(() -> request.getMethod() + " " + maskParams(request.getRequestUri(), authParams));
        // Start time for the duration that the success and error log entries report through
        // startTime.
        Instant startTime = Instant.now();

        HttpClientContext httpContext;
        // With no per-request override, the held context is used directly; it is null when cookies
        // are disabled, and in that case the client supplies its own context for the call.
        if (requestTimeout == null && requestKeepAlive == null) {
            httpContext = context;
        } else {
            // A new context for this request only, so the override never stays on the held cookie
            // context; it shares that context's cookie store. The request config starts from
            // whatever config the held context already carries, so only the values passed for
            // this request are overridden.
            httpContext = HttpClientContext.create();
            if (context != null) {
                httpContext.setCookieStore(context.getCookieStore());
            }
            RequestConfig.Builder requestConfig = context != null && context.getRequestConfig() != null
                    ? RequestConfig.copy(context.getRequestConfig())
                    : RequestConfig.custom();

            // A single millisecond value sets all three limits, so 5000 means up to 5 s to
            // connect, 5 s to lease a pooled connection and 5 s of waiting for response data.
            if (requestTimeout != null) {
                requestConfig.setConnectTimeout(Timeout.ofMilliseconds(requestTimeout));
                requestConfig.setConnectionRequestTimeout(Timeout.ofMilliseconds(requestTimeout));
                requestConfig.setResponseTimeout(Timeout.ofMilliseconds(requestTimeout));
            }

            if (requestKeepAlive != null) {
                requestConfig.setConnectionKeepAlive(TimeValue.ofMilliseconds(requestKeepAlive));
            }
            httpContext.setRequestConfig(requestConfig.build());
        }

        // Emitted at trace level with sensitive header values masked and the request line masked
        // through the lazy supplier.
        log.entry(apiName + "_request")
                .context(ctx)
                .with("request", lazy)
                .with("headers", maskHeaders(request.getHeaders()))
                .with("options", options)
                .with("requestTimeout", requestTimeout)
                .with("requestKeepAlive", requestKeepAlive)
                .trace();

        // try-with-resources closes the response after the inner finally has drained its entity,
        // so the connection can go back to the pool even when a branch throws.
        try (CloseableHttpResponse response = client.execute(request, httpContext)) {
            try {
                final int statusCode = response.getCode();
                if (200 <= statusCode && statusCode < 300) {
                    log.entry(apiName + "_restapi_call_success")
                            .context(ctx)
                            .startTime(startTime)
                            .with(HTTP_STATUS_KEY, String.valueOf(statusCode))
                            .with(HTTP_REQUEST_KEY, lazy)
                            .info();

                    // A RestResponse result type takes the raw status, headers and body before the
                    // 204 and empty-entity checks, so a 204 still yields a RestResponse instead of
                    // null.
                    if (responseType.getRawClass() == RestResponse.class) {
                        //noinspection unchecked
                        return (T) createRawRestResponse(ctx, lazy, response);
                    }

                    HttpEntity entity = response.getEntity();
                    // Returns null for 204, for a Void result type, or when there is no entity,
                    // even if the caller asked for a concrete type.
                    if (statusCode == 204 || responseType.getRawClass() == Void.class || entity == null) {
                        log.entry(apiName + "_restapi_response_no_content").context(ctx).with(HTTP_REQUEST_KEY, lazy).trace();
                        return null;
                    }

                    // DOWNLOAD_FILE routes the body to readFileBody, which writes it to a file or
                    // a String instead of mapping it by content type.
                    if (options.contains(RestOptions.DOWNLOAD_FILE)) {
                        return readFileBody(ctx, lazy, entity, responseType);
                    } else {
                        return readObjectBody(ctx, lazy, entity, responseType, options);
                    }

                } else if (statusCode == 401) {
                    // HttpUnauthorizedException is the exception authenticatePrepareAndCall
                    // catches to reset the handler and retry once.
                    throw log.entry(apiName + "_restapi_call_unauthorized")
                            .context(ctx)
                            .startTime(startTime)
                            .with(HTTP_REQUEST_KEY, lazy)
                            .exception(HttpUnauthorizedException::new);
                } else if (statusCode == 403) {
                    throw log.entry(apiName + "_restapi_call_forbidden")
                            .context(ctx)
                            .startTime(startTime)
                            .with(HTTP_REQUEST_KEY, lazy)
                            .exception(HttpForbiddenException::new);
                } else if (statusCode == 404) {
                    throw log.entry(apiName + "_restapi_call_not_found")
                            .context(ctx)
                            .startTime(startTime)
                            .with(HTTP_REQUEST_KEY, lazy)
                            .exception(HttpNotFoundException::new);
                } else if (statusCode == 409) {
                    throw log.entry(apiName + "_restapi_call_conflict")
                            .context(ctx)
                            .startTime(startTime)
                            .with(HTTP_REQUEST_KEY, lazy)
                            .exception(HttpConflictException::new);
                } else if (statusCode == 429) {
                    // The raw Retry-After text, whether seconds or an HTTP date, is passed
                    // unparsed into the exception, or null when the header is absent. A 429
                    // reaches this point only after the client's retry strategy has stopped
                    // retrying.
                    final Header retryAfterHeader = response.getFirstHeader("Retry-After");
                    final String retryAfter = retryAfterHeader != null ? retryAfterHeader.getValue() : null;
                    throw log.entry(apiName + "_restapi_call_too_many_request")
                            .context(ctx)
                            .startTime(startTime)
                            .with(HTTP_REQUEST_KEY, lazy)
                            .with("retry_after", retryAfter)
                            .exception((msg) -> new HttpTooManyRequestsException(msg, retryAfter));
                } else if (400 <= statusCode && statusCode < 500) {
                    // Other 4xx codes read the whole body as text so it appears in the error log
                    // entry; the body is not attached to the exception here.
                    HttpEntity entity = response.getEntity();
                    final String errorMessage = entity != null ? EntityUtils.toString(entity) : null;
                    throw log.entry(apiName + "_restapi_call_client_error")
                            .context(ctx)
                            .startTime(startTime)
                            .with(HTTP_STATUS_KEY, statusCode)
                            .with(HTTP_REQUEST_KEY, lazy)
                            .body(errorMessage)
                            .exception(HttpClientException::new);
                } else if (500 <= statusCode && statusCode < 600) {
                    // 5xx bodies are read and logged the same way as 4xx bodies, but raise
                    // HttpServerException.
                    HttpEntity entity = response.getEntity();
                    final String errorMessage = entity != null ? EntityUtils.toString(entity) : null;
                    throw log.entry(apiName + "_restapi_call_server_error")
                            .context(ctx)
                            .startTime(startTime)
                            .with(HTTP_STATUS_KEY, statusCode)
                            .with(HTTP_REQUEST_KEY, lazy)
                            .body(errorMessage)
                            .exception(HttpServerException::new);
                } else {
                    // unexpected status!
                    throw log.entry(apiName + "_restapi_call_unknown_status")
                            .context(ctx)
                            .startTime(startTime)
                            .with(HTTP_STATUS_KEY, statusCode)
                            .with(HTTP_REQUEST_KEY, lazy)
                            .exception(RestClientException::new);
                }
            } finally {
                // Drains whatever entity remains on every exit path, including the throw branches
                // and a body the mapper left unread.
                EntityUtils.consume(response.getEntity());
            }
        } catch (IOException e) {
            // I/O errors from execute or from reading the body are wrapped in RestClientException
            // with the masked request line and elapsed time.
            throw log.entry(apiName + "_restapi_call_failure")
                    .context(ctx)
                    .startTime(startTime)
                    .with(HTTP_REQUEST_KEY, lazy)
                    .exception(e, RestClientException::new);
        } catch (ParseException e) {
            // Raised when EntityUtils cannot decode the error body as text; the entry is logged
            // without a start time.
            throw log.entry(apiName + "_restapi_response_invalid_http_response")
                    .context(ctx)
                    .with(HTTP_REQUEST_KEY, lazy)
                    .exception(e, RestClientException::new);
        }
    }

    /**
     * Buffers the whole body into a byte array, which is null when the response has no entity, and
     * copies every header as a name/value pair in response order, so repeated headers remain
     * separate entries.
     */
    private RestResponse createRawRestResponse(@Nullable TracingContext ctx, Supplier<String> requestLine,
                                               @NotNull CloseableHttpResponse response) {
        try {
            return RestResponse
                    .builder()
                    .statusCode(response.getCode())
                    .headers(Arrays.stream(response.getHeaders())
                            .map(h -> Pair.of(h.getName(), h.getValue()))
                            .collect(Collectors.toList()))
                    .body(response.getEntity() != null ? EntityUtils.toByteArray(response.getEntity()) : null)
                    .build();
        } catch (IOException e) {
            throw log.entry(apiName + "_restapi_call_failure")
                    .context(ctx)
                    .with(HTTP_REQUEST_KEY, requestLine)
                    .exception(e, RestClientException::new);
        }
    }

    /**
     * Selects the mapper in a fixed order: JSON, YAML, XML, ZIP, CSV, octet stream, plain text. A
     * JSON or YAML content type therefore wins even when the XML options are set, because
     * isXmlResponse is checked only after those two.
     */
    @Nullable
    private <T> T readObjectBody(@Nullable TracingContext ctx, @NotNull Supplier<String> requestLine,
                                 @NotNull HttpEntity entity, @NotNull JavaType responseType, @NotNull Set<RestOptions> options)
            throws IOException, ParseException {
        try {
            final ContentType contentType = ContentTypeUtil.contentType(entity);
            final EntityMapper mapper;
            if (isJsonResponse(contentType)) {
                mapper = jsonMapper;
            } else if (isYamlResponse(contentType)) {
                mapper = yamlMapper;
            } else if (isXmlResponse(contentType, options)) {
                mapper = xmlMapper;
            } else if (isZipResponse(contentType)) {
                mapper = zipMapper;
            } else if (isCsvResponse(contentType)) {
                mapper = csvMapper;
            } else if (isOctetStreamResponse(contentType)) {
                mapper = octetMapper;
            } else if (isPlainTextResponse(contentType)) {
                mapper = textMapper;
            } else {
                // The unreadable body is still logged at debug level unless NO_BODY_LOG is set,
                // and the request then fails with RestClientException naming the MIME type.
                if (!options.contains(RestOptions.NO_BODY_LOG)) {
                    log.entry(apiName + "_rest_api_unsupported_content_type")
                            .with("content_type", contentType.getMimeType())
                            .body(() -> {
                                try {
                                    return EntityUtils.toString(entity);
                                } catch (IOException | ParseException e) {
                                    return "<Failed to read body>";
                                }
                            })
                            .debug();
                }
                throw new RestClientException(String.format("Unsupported content of type '%s'", contentType.getMimeType()));
            }
            T result = mapper.readEntity(entity, responseType);
            // Pretty-printing happens inside the supplier, so the cost is paid only when trace
            // output is enabled; NO_BODY_LOG replaces the body with "[REDACTED]".
            log.entry(apiName + "_restapi_response_content")
                    .context(ctx)
                    .with(HTTP_REQUEST_KEY, requestLine)
                    .body(() -> options.contains(RestOptions.NO_BODY_LOG) ? "[REDACTED]" : mapper.prettyPrint(result))
                    .trace();
            return result;

        } catch (JsonParsingException e) {
            // Logs the failing body and rethrows the same exception unchanged; the body is
            // redacted only when it is non-null and NO_BODY_LOG is set.
            log.entry(apiName + "_restapi_response_invalid_json_format")
                    .context(ctx)
                    .with(HTTP_REQUEST_KEY, requestLine)
                    .body(() -> (e.getBody() != null && options.contains(RestOptions.NO_BODY_LOG) ? "[REDACTED]" : e.getBody()))
                    .debug(e);
            throw e;
        } catch (XmlDeserializationException e) {
            // XML deserialization failures are logged with the same redaction rule as JSON
            // failures and rethrown unchanged.
            log.entry(apiName + "_restapi_response_invalid_xml_format")
                    .context(ctx)
                    .with(HTTP_REQUEST_KEY, requestLine)
                    .body(() -> (e.getBody() != null && options.contains(RestOptions.NO_BODY_LOG) ? "[REDACTED]" : e.getBody()))
                    .debug(e);
            throw e;
        }
    }

    /**
     * Each authentication parameter's value is replaced with "***", so "/a?api_key=k1&q=x" reads
     * "/a?api_key=***&q=x".
     */
    private static String maskParams(String requestUri, List<Pair<String, String>> authParams) {
        for (Pair<String, String> param : authParams) {
            // "?name=", with the name encoded as prepareUri's URIBuilder encodes it
            String name = new URIBuilder().addParameter(param.getKey(), "").toString();
            // substring(1) drops the "?" that URIBuilder puts in front, leaving "name=". The match
            // requires "?" or "&" before the name, so "x_api_key=v" is not masked for "api_key",
            // and the value ends at the next "&" or "#".
            requestUri = requestUri.replaceAll("([?&]" + Pattern.quote(name.substring(1)) + ")[^&#]*", "$1***");
        }
        return requestUri;
    }

    /**
     * Produces one string of the form "Accept: application/json, Authorization: ***" for the trace
     * log, keeping the header order.
     */
    private String maskHeaders(Header[] headers) {
        return Arrays.stream(headers).map(header -> {
                    String headerName = header.getName();
                    // header names are case-insensitive
                    String headerValue = SENSITIVE_HEADERS_KEY.stream().anyMatch(headerName::equalsIgnoreCase)
                            ? "***" : header.getValue();
                    return headerName + ": " + headerValue;
                })
                .collect(Collectors.joining(", "));
    }

    /**
     * Matches plain application/json exactly, or any full content type string, including
     * parameters, that matches the JSON pattern.
     */
    private boolean isJsonResponse(ContentType contentType) {
        return ContentType.APPLICATION_JSON.isSameMimeType(contentType)
                || ContentTypeUtil.REGEX_APPLICATION_JSON.matcher(contentType.toString()).matches();
    }

    /**
     * Tries each known YAML type first, then the YAML pattern on the full content type string.
     */
    private boolean isYamlResponse(ContentType contentType) {
        return ContentTypeUtil.ALL_YAML_TYPES
                .stream()
                .anyMatch(applicationYaml -> applicationYaml.isSameMimeType(contentType))
                || ContentTypeUtil.REGEX_APPLICATION_YAML.matcher(contentType.toString()).matches();
    }

    private boolean isXmlResponse(@NotNull ContentType contentType, @NotNull Set<RestOptions> options) {
        // The XML options force the XML mapper for any content type that was not already claimed
        // by the JSON or YAML checks.
        if (options.contains(RestOptions.XML) || options.contains(RestOptions.XML_RESPONSE)) {
            return true;
        } else {
            final String mimeType = contentType.getMimeType();
            return ContentTypeUtil.subTypeSet(mimeType).contains("xml");
        }
    }

    /**
     * These checks compare only the MIME type through isSameMimeType, so a charset or other
     * parameter does not change the result.
     */
    private boolean isZipResponse(ContentType contentType) {
        return ContentTypeUtil.APPLICATION_ZIP.isSameMimeType(contentType);
    }

    public boolean isCsvResponse(ContentType contentType){
        return ContentTypeUtil.TEXT_CSV.isSameMimeType(contentType);
    }

    public boolean isOctetStreamResponse(ContentType contentType){
        return ContentTypeUtil.OCTET_STREAM.isSameMimeType(contentType);
    }

    private boolean isPlainTextResponse(ContentType contentType) {
        return ContentTypeUtil.PLAIN_TEXT.isSameMimeType(contentType);
    }

    /**
     * Path and File results receive a temporary file holding the body, String receives the whole
     * body as text, and any other type fails with RestClientException.
     */
    private <T> T readFileBody(
            @Nullable TracingContext ctx,
            @NotNull Supplier<String> requestLine,
            @NotNull HttpEntity entity,
            @NotNull JavaType responseType) {
        try {
            Class<?> rawClass = responseType.getRawClass();
            if (rawClass.equals(Path.class) || rawClass.equals(File.class)) {
                // The temporary file is named from apiName with a ".download" suffix and is
                // deleted here only when writing it fails, so the caller owns it once the call
                // returns.
                Path path = Files.createTempFile(apiName, ".download");
                try (OutputStream outStream = Files.newOutputStream(path)) {
                    entity.writeTo(outStream);
                } catch (IOException e) {
                    Files.deleteIfExists(path);
                    throw e;
                }
                //noinspection unchecked
                return (T) rawClass.cast(rawClass.equals(File.class) ? path.toFile() : path);
            } else if (rawClass.equals(String.class)) {
                //noinspection unchecked
                return (T) rawClass.cast(EntityUtils.toString(entity));
            } else {
                // unexpected Class
                throw log.entry(apiName + "_restapi_download_invalid_response_type")
                        .context(ctx)
                        .with(HTTP_REQUEST_KEY, requestLine)
                        .exception(RestClientException::new);
            }
        } catch (IOException | ParseException e) {
            // I/O or decoding errors while writing the file or reading the text are wrapped in
            // RestClientException with the masked request line.
            throw log.entry(apiName + "_restapi_download_file_failed")
                    .context(ctx)
                    .with(HTTP_REQUEST_KEY, requestLine)
                    .exception(e, RestClientException::new);
        }
    }

    /**
     * Releases the underlying client and its connections; the held cookie context is left as it
     * is.
     */
    @Override
    public void close() throws IOException {
        client.close();
    }

    /**
     * Mutable and meant for one thread; each build call creates a new HttpClient and, when cookies
     * are enabled, a new cookie context, so clients built from the same Builder share neither.
     */
    @SuppressWarnings({"UnusedReturnValue", "unused"})
    public static final class Builder {
        // Defaults used when no retry strategy is set or when negative or null values are given:
        // one retry after one second.
        private static final int DEFAULT_MAX_RETRIES = 1;
        private static final TimeValue DEFAULT_RETRY_INTERVAL = TimeValue.ofSeconds(1);

        @NotNull
        private final TracingContext ctx;
        private final String apiName;
        private URI endpoint;
        private AuthHandler authHandler;
        private TrustStoreConfig trustStoreConfig;
        private Proxy proxy;
        private boolean enableCookies;
        private Long timeout;
        private Long keepAlive;
        @NotNull
        private HttpRequestRetryStrategy retryStrategy = buildRetryStrategy(DEFAULT_MAX_RETRIES, DEFAULT_RETRY_INTERVAL);

        private Builder(@NotNull TracingContext ctx, String apiName) {
            this.ctx = ctx;
            this.apiName = Objects.requireNonNull(apiName);
        }

        // Only "connection.url" is read; when the key is absent the endpoint keeps its previous
        // value.
        public Builder configuration(@NotNull ConnectionConfiguration configuration) {
            configuration.getStringOptional("connection.url").ifPresent(this::endpoint);
            return this;
        }

        // A string that does not parse as a URI fails with RestClientConfigException; the parse
        // error is not attached as the cause.
        public Builder endpoint(String value) throws RestClientConfigException {
            try {
                return endpoint(new URI(value));
            } catch (URISyntaxException e) {
                throw new RestClientConfigException("endpoint must be an URI");
            }
        }

        public Builder endpoint(URI value) throws RestClientConfigException {
            // Normalized through ApiUrl with the builder's tracing context before it is stored.
            endpoint = ApiUrl.normalize(ctx, value);
            return this;
        }

        public Builder trustStoreConfig(TrustStoreConfig trustStoreConfig) {
            this.trustStoreConfig = trustStoreConfig;
            return this;
        }

        public Builder proxy(Proxy proxy) {
            this.proxy = proxy;
            return this;
        }

        public Builder authHandler(AuthHandler authHandler) {
            this.authHandler = authHandler;
            return this;
        }

        public Builder enableCookies(boolean enableCookies) {
            this.enableCookies = enableCookies;
            return this;
        }

        public Builder timeout(Long value) {
            this.timeout = value;
            return this;
        }

        public Builder keepAlive(Long value) {
            this.keepAlive = value;
            return this;
        }

        // A negative interval falls back to one second; e.g. (3, -1) gives three retries spaced
        // one second apart.
        public Builder retryStrategy(int maxRetries, long retryIntervalInSeconds) {
            TimeValue retryInterval = retryIntervalInSeconds < 0L ?
                    DEFAULT_RETRY_INTERVAL : TimeValue.ofSeconds(retryIntervalInSeconds);
            return retryStrategy(maxRetries, retryInterval);
        }

        public Builder retryStrategy(int maxRetries, @Nullable TimeValue retryInterval) {
            this.retryStrategy = buildRetryStrategy(maxRetries, retryInterval);
            return this;
        }

        // A null argument keeps the strategy already set, whether the default or an earlier custom
        // one.
        public Builder retryStrategy(@Nullable HttpRequestRetryStrategy value) {
            if (value != null) {
                this.retryStrategy = value;
            }
            return this;
        }

        // A negative maxRetries becomes 1, and a null interval becomes one second. The returned
        // strategy delegates every decision and interval to DefaultHttpRequestRetryStrategy and
        // adds debug logging only for retries driven by a response status. Retries after I/O
        // exceptions are passed through without logging.
        private HttpRequestRetryStrategy buildRetryStrategy(int maxRetries, @Nullable TimeValue retryInterval) {
            int cleanedMaxTries = maxRetries < 0 ? DEFAULT_MAX_RETRIES : maxRetries;
            TimeValue cleanedRetryInterval = Optional.ofNullable(retryInterval).orElse(DEFAULT_RETRY_INTERVAL);

            DefaultHttpRequestRetryStrategy defaultRetryStrategy = new DefaultHttpRequestRetryStrategy(
                cleanedMaxTries,
                cleanedRetryInterval);

            return new HttpRequestRetryStrategy() {
                @Override
                public boolean retryRequest(HttpRequest request, IOException exception, int execCount, HttpContext context) {
                    return defaultRetryStrategy.retryRequest(request, exception, execCount, context);
                }

                @Override
                public boolean retryRequest(HttpResponse response, int execCount, HttpContext context) {
                    boolean shouldRetry = defaultRetryStrategy.retryRequest(response, execCount, context);
                    if (shouldRetry) {
                        // Computed here only for the log entry; the client asks for the interval
                        // again through getRetryInterval before it waits.
                        TimeValue retryInterval = defaultRetryStrategy.getRetryInterval(response, execCount, context);
                        log.entry(apiName + "_restapi_retry")
                            .with("http_status", response.getCode())
                            .with("exec_count", execCount)
                            .with("retry_interval", retryInterval)
                            .debug();
                    } else {
                        log.entry(apiName + "_restapi_no_more_retry")
                            .with("http_status", response.getCode())
                            .with("exec_count", execCount)
                            .debug();
                    }
                    return shouldRetry;
                }

                @Override
                public TimeValue getRetryInterval(HttpRequest request, IOException exception, int execCount, HttpContext context) {
                    return defaultRetryStrategy.getRetryInterval(request, exception, execCount, context);
                }

                @Override
                public TimeValue getRetryInterval(HttpResponse response, int execCount, HttpContext context) {
                    return defaultRetryStrategy.getRetryInterval(response, execCount, context);
                }
            };
        }

        @NotNull
        public RestClient build() {
            // Checked before anything else, so a missing endpoint is reported before any
            // HttpClient resources are created.
            if (endpoint == null) {
                throw new RestClientConfigException("endpoint must be defined");
            }
            return new RestClient(
                    Objects.requireNonNull(apiName),
                    Objects.requireNonNull(endpoint),
                    buildClient(),
                    authHandler,
                    enableCookies ? HttpClientContext.create() : null,
                    timeout,
                    keepAlive
            );
        }

        // Assembles the HttpClient: a proxy route when a proxy is set, proxy credentials only when
        // both username and password are present, a pooled connection manager with a custom SSL
        // socket factory only when a trust store is configured, then the cookie policy, timeouts,
        // keep-alive and retry strategy.
        private CloseableHttpClient buildClient() {
            HttpClientBuilder clientBuilder = HttpClients.custom();

            Proxy proxy = this.proxy;
            if (proxy != null) {
                HttpHost proxyHost = new HttpHost(proxy.getScheme(), proxy.getHostname(), proxy.getPort());
                DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyHost);
                clientBuilder.setRoutePlanner(routePlanner);

                String username = proxy.getUsername();
                String password = proxy.getPassword();
                if (username != null && password != null) {
                    BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
                    // The credentials are scoped to the proxy host, so they are offered only to
                    // the proxy and not to the target server.
                    credsProvider.setCredentials(
                        new AuthScope(proxyHost),
                        new UsernamePasswordCredentials(username, password.toCharArray()));

                    clientBuilder.setDefaultCredentialsProvider(credsProvider);
                }
            }

            TrustStoreConfig trustStoreConfig = this.trustStoreConfig;
            if (trustStoreConfig != null) {
                SSLContext sslContext = trustStoreConfig.createSSLContext(ctx);
                HostnameVerifier hostnameVerifier = trustStoreConfig.createHostnameVerifier();

                SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext, hostnameVerifier);

                PoolingHttpClientConnectionManager cm = PoolingHttpClientConnectionManagerBuilder.create()
                    .setSSLSocketFactory(sslConnectionSocketFactory)
                    .build();

                // Replaces the builder's default connection manager, so without a trust store the
                // client keeps its default manager and SSL settings.
                clientBuilder.setConnectionManager(cm);
            }

            // Cookies are processed under the "strict" spec when enabled, or when the auth handler
            // needs them; otherwise "ignore" drops Set-Cookie headers.
            RequestConfig.Builder requestConfig = RequestConfig.custom()
                    .setCookieSpec(enableCookies || (authHandler != null && authHandler.needsCookies()) ? "strict" : "ignore");
            // The same millisecond value sets connect, pool-lease and response limits, matching
            // the per-request override in call.
            if (timeout != null) {
                requestConfig.setConnectTimeout(Timeout.ofMilliseconds(timeout))
                        .setConnectionRequestTimeout(Timeout.ofMilliseconds(timeout))
                        .setResponseTimeout(Timeout.ofMilliseconds(timeout));
            }
            if (keepAlive != null) {
                requestConfig.setConnectionKeepAlive(Timeout.ofMilliseconds(keepAlive));
            }
            clientBuilder.setDefaultRequestConfig(requestConfig.build());
            clientBuilder.setRetryStrategy(retryStrategy);

            return clientBuilder.build();
        }
    }
}
