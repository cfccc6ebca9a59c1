/*
 * Direct RestClientException subtype, outside HttpClientException; message only, no cause.
 */
package almero.connector.commons.http.client;

public class HttpServerException extends RestClientException {

    public HttpServerException(String message) {
        super(message);
    }
}
