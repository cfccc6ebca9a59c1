package almero.connector.commons.http.client;

/**
 * Thrown when a REST client configuration is incomplete or invalid.
 */
public class RestClientConfigException extends RestException {

    public RestClientConfigException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying cause, for example the URISyntaxException raised when an OAuth2
     * endpoint cannot be parsed.
     */
    public RestClientConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
