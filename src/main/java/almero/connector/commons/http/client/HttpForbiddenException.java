/*
 * HttpClientException subtype with a message-only constructor, no cause.
 */
package almero.connector.commons.http.client;

public class HttpForbiddenException extends HttpClientException {

    public HttpForbiddenException(String message) {
        super(message);
    }
}
