/*
 * Configures one Feign.Builder step by step: each with method changes the same builder and returns
 * this wrapper. build hands back that builder itself rather than a copy, so later calls on the
 * wrapper still change it. The ConnectionConfiguration given at creation is read only by
 * withHttpClient, to set request timeouts. withTimeout and withBasicAuth read the configuration
 * passed to them instead. Each client method sets the builder's client, so the last one called
 * wins.
 */
package almero.connector.commons.http.feign;

import feign.Client;
import feign.Feign;
import feign.Logger;
import feign.Request;
import feign.RequestInterceptor;
import feign.auth.BasicAuthRequestInterceptor;
import feign.hc5.ApacheHttp5Client;
import feign.slf4j.Slf4jLogger;

import java.nio.file.Path;
import java.time.Duration;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.HttpClient;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.ConnectionConfiguration;

public final class FeignClientBuilder {
    private final Feign.Builder builder = Feign.builder();

    @Nullable
    private final ConnectionConfiguration configuration;

    private FeignClientBuilder(@Nullable ConnectionConfiguration configuration) {
        this.configuration = configuration;
    }

    @NotNull
    public static FeignClientBuilder create() {
        // Without a configuration, withHttpClient sets no timeout options, so the builder keeps
        // Feign's own options unless withTimeout is called.
        return new FeignClientBuilder(null);
    }

    @NotNull
    public static FeignClientBuilder create(@NotNull ConnectionConfiguration configuration) {
        return new FeignClientBuilder(configuration);
    }

    @NotNull
    public FeignClientBuilder withLogging(@NotNull Class<?> loggerClass) {
        return withLogging(loggerClass, Logger.Level.BASIC);
    }

    @NotNull
    public FeignClientBuilder withLogging(@NotNull Class<?> loggerClass,
                                          @NotNull Logger.Level level) {
        return withLogging(new Slf4jLogger(loggerClass), level);
    }

    @NotNull
    public FeignClientBuilder withLogging(@NotNull Logger logger,
                                          @NotNull Logger.Level level) {
        builder.logger(logger)
                .logLevel(level);
        return this;
    }

    @NotNull
    public FeignClientBuilder withHttpClient(@NotNull HttpClient httpClient) {
        builder.client(new ApacheHttp5Client(httpClient));
        // Timeouts are derived only when a configuration was supplied at creation. This keeps the
        // HTTP client and its timeouts in step without a separate call.
        if (configuration != null) {
            withTimeout(configuration);
        }
        return this;
    }

    @NotNull
    public FeignClientBuilder withTimeout(@NotNull ConnectionConfiguration configuration) {
        // The configured value is read as milliseconds and used for both the connect and read
        // timeout. For example, connection.timeout=5000 gives 5-second timeouts, and a missing key
        // falls back to ApacheHttp5ClientBuilder.DEFAULT_TIMEOUT.
        final Duration timeout = Duration.ofMillis(configuration.getLongOptional("connection.timeout").orElse(ApacheHttp5ClientBuilder.DEFAULT_TIMEOUT));
        // The third argument keeps redirects followed.
        builder.options(new Request.Options(timeout, timeout, true));
        return this;
    }

    @NotNull
    public FeignClientBuilder withClient(@NotNull Client client) {
        builder.client(client);
        return this;
    }

    @NotNull
    public FeignClientBuilder withRecordingClient(@NotNull Client client,
                                                  @NotNull String recordingPath) {
        builder.client(new RecordingFeignClient(client, Path.of(recordingPath)));
        return this;
    }

    @NotNull
    public FeignClientBuilder withClient(@NotNull Client client,
                                         @Nullable String recordingPath) {
        // A null or empty path means nothing is recorded, so the plain client is set without the
        // recording wrapper.
        if (StringUtils.isEmpty(recordingPath)) {
            return withClient(client);
        }
        return withRecordingClient(client, recordingPath);
    }

    @NotNull
    public FeignClientBuilder withBasicAuth(@NotNull ConnectionConfiguration configuration) {
        // The interceptor is added only when both username and password are present. If either key
        // is missing, the builder gets no basic auth and no error is raised.
        configuration.getStringOptional("connection.username")
                .flatMap(
                        user ->
                                configuration
                                        .getStringOptional("connection.password")
                                        .map(pass -> new BasicAuthRequestInterceptor(user, pass)))
                .ifPresent(builder::requestInterceptor);
        return this;
    }

    @NotNull
    public FeignClientBuilder withAuthInterceptor(@NotNull RequestInterceptor interceptor) {
        builder.requestInterceptor(interceptor);
        return this;
    }

    @NotNull
    public Feign.Builder build() {
        return builder;
    }
}
