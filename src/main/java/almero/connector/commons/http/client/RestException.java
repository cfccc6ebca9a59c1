/*
 * Unchecked root of the REST exception hierarchy, so callers need no throws clauses.
 */
package almero.connector.commons.http.client;

public class RestException extends RuntimeException {

    public RestException(String message) {
        super(message);
    }

    public RestException(String message, Throwable cause) {
        super(message, cause);
    }
}
