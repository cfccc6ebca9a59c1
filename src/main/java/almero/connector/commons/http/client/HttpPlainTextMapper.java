/*
 * Decodes the whole body to a String, with UTF-8 used when the entity names no charset, and prints
 * it unchanged.
 */
package almero.connector.commons.http.client;

import com.fasterxml.jackson.databind.JavaType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;

/**
 * Reads the body as a String.
 */
public class HttpPlainTextMapper implements EntityMapper {

    private HttpPlainTextMapper() {
    }

    public static HttpPlainTextMapper of() {
        return new HttpPlainTextMapper();
    }

    /**
     * type is ignored; a caller asking for anything other than String gets a ClassCastException
     * where the result is used.
     */
    @Override
    public <T> T readEntity(HttpEntity entity, JavaType type) throws IOException, ParseException {
        //noinspection unchecked
        return (T) EntityUtils.toString(entity, StandardCharsets.UTF_8);
    }

    @Override
    public String prettyPrint(Object value) {
        return String.valueOf(value);
    }
}
