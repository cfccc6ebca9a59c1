package almero.connector.commons.api;

import java.net.URI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.commons.http.client.RestClientConfigException;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;

/**
 * Checks and normalizes API endpoints.
 */
public final class ApiUrl {
    private static final SimpleLogger log = SimpleLogger.of(ApiUrl.class);

    private ApiUrl() {
    }

    /**
     * An endpoint that is not an absolute http or https URL with a host is rejected; otherwise it
     * is returned with the trailing slashes of its path removed.
     */
    @NotNull
    public static URI normalize(@Nullable TracingContext ctx, @NotNull URI uri) {
        String scheme = uri.getScheme();
        if (!uri.isAbsolute() || uri.getHost() == null
                || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            throw log.entry("api_url_invalid_endpoint")
                    .context(ctx)
                    .with("uri", uri)
                    .exception(RestClientConfigException::new);
        }
        String path = uri.getRawPath();
        String trimmed = path.replaceAll("/+$", "");
        if (trimmed.equals(path)) {
            return uri;
        }
        return URI.create(scheme + "://" + uri.getRawAuthority() + trimmed
                + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "")
                + (uri.getRawFragment() != null ? "#" + uri.getRawFragment() : ""));
    }
}
