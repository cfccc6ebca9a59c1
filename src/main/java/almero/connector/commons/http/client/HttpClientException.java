/*
 * Common parent of the conflict, forbidden, not found and unauthorized exceptions.
 */
package almero.connector.commons.http.client;

public class HttpClientException extends RestClientException {

    public HttpClientException(String message) {
        super(message);
    }

    public HttpClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
