/*
 * Returns the raw body bytes whatever type was requested, and prints only their count.
 */
package almero.connector.commons.http.client;

import com.fasterxml.jackson.databind.JavaType;

import java.io.IOException;

import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;

/**
 * Reads the body as bytes.
 */
public class HttpOctetStreamMapper implements EntityMapper {

    private HttpOctetStreamMapper() {
    }

    public static HttpOctetStreamMapper of() {
        return new HttpOctetStreamMapper();
    }

    /**
     * The requested type is ignored; a caller expecting anything but byte[] gets a
     * ClassCastException where the result is used.
     */
    @Override
    public <T> T readEntity(HttpEntity entity, JavaType type) throws IOException {
        //noinspection unchecked
        return (T) EntityUtils.toByteArray(entity);
    }

    @Override
    public String prettyPrint(Object value) {
        // Assumes value is the byte[] from readEntity; anything else throws ClassCastException.
        return ((byte[]) value).length + " bytes";
    }
}
