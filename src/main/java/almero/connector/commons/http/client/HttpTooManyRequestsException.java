/*
 * Exception for the HTTP client that carries an optional, unparsed Retry-After value with its
 * message; the single-argument constructor passes null, so callers must null-check getRetryAfter.
 */
package almero.connector.commons.http.client;

import org.jetbrains.annotations.Nullable;

public class HttpTooManyRequestsException extends HttpClientException {
    @Nullable
    private final String retryAfter;

    public HttpTooManyRequestsException(String message) {
        this(message, null);
    }

    public HttpTooManyRequestsException(String message, @Nullable String retryAfter) {
        super(message);
        this.retryAfter = retryAfter;
    }

    @Nullable
    public String getRetryAfter() {
        return retryAfter;
    }
}
