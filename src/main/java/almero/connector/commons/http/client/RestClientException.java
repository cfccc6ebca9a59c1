/*
 * RestException subtype, parent of the HTTP and serialization failures; either constructor form
 * may carry a cause.
 */
package almero.connector.commons.http.client;

public class RestClientException extends RestException {

    public RestClientException(String message) {
        super(message);
    }

    public RestClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
