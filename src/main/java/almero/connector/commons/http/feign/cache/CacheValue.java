/*
 * Pairs the buffered body bytes of a cached response with the original response, whose status and
 * headers are reused on each replay.
 */
package almero.connector.commons.http.feign.cache;

import feign.Response;

public class CacheValue {
    private final byte[] bodyBytes;
    private final Response response;

    public CacheValue(byte[] bodyBytes, Response response) {
        this.bodyBytes = bodyBytes;
        this.response = response;
    }

    public byte[] getBodyBytes() { return bodyBytes; }
    public Response getResponse() { return response; }
}
