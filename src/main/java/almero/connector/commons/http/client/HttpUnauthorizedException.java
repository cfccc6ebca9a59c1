/*
 * HttpClientException subtype, constructed from a message alone.
 */
package almero.connector.commons.http.client;

public class HttpUnauthorizedException extends HttpClientException {

    public HttpUnauthorizedException(String message) {
        super(message);
    }
}
