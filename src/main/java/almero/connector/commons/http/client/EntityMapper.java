package almero.connector.commons.http.client;

import com.fasterxml.jackson.databind.JavaType;

import java.io.IOException;

import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.ParseException;

/**
 * Reads a response entity into the requested type, for one family of content types.
 */
public interface EntityMapper {

    <T> T readEntity(HttpEntity entity, JavaType type) throws IOException, ParseException;

    /**
     * Renders a value read by this mapper for the trace log.
     */
    String prettyPrint(Object value);
}
