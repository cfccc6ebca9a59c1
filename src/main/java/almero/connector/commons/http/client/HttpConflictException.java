/*
 * HttpClientException subtype that carries a message but no cause.
 */
package almero.connector.commons.http.client;

public class HttpConflictException extends HttpClientException {

    public HttpConflictException(String message) {
        super(message);
    }
}
