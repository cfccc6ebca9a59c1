/*
 * HttpClientException subtype holding only a message.
 */
package almero.connector.commons.http.client;

public class HttpNotFoundException extends HttpClientException {

    public HttpNotFoundException(String message) {
        super(message);
    }
}
