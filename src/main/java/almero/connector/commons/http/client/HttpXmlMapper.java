/*
 * Maps XML bodies to and from Jackson types with an XmlMapper that ignores unknown elements and
 * reads Optional. A String passes straight through on read, write and print. Reading buffers the
 * body as text first, so a failed parse can carry it.
 */
package almero.connector.commons.http.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.jetbrains.annotations.NotNull;

import almero.connector.commons.xml.XmlDeserializationException;

/**
 * Jackson XML mapping. A String response type gets the body as is (see RestOptions.XML_RESPONSE).
 */
public class HttpXmlMapper implements EntityMapper {
    @NotNull
    private final XmlMapper mapper = XmlMapper.builder()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .addModule(new Jdk8Module())
            .build();

    private HttpXmlMapper() {
    }

    public static HttpXmlMapper of() {
        return new HttpXmlMapper();
    }

    @Override
    public <T> T readEntity(HttpEntity entity, JavaType type) throws IOException, ParseException {
        // UTF-8 applies only when the entity declares no charset.
        String body = EntityUtils.toString(entity, StandardCharsets.UTF_8);
        // Only exactly String passes through; CharSequence or Object still goes through Jackson.
        if (type.getRawClass() == String.class) {
            //noinspection unchecked
            return (T) body;
        }
        try {
            return mapper.readValue(body, type);
        } catch (JsonProcessingException e) {
            // As with JSON, the raw body goes into the exception, with Jackson's message minus its
            // location.
            throw new XmlDeserializationException("Invalid XML response body: " + e.getOriginalMessage(), body, e);
        }
    }

    /**
     * A String body is sent as is, anything else is serialized.
     */
    public HttpEntity writeAsEntity(Object value) {
        try {
            // A String is taken as XML already and is neither escaped nor validated.
            String body = value instanceof String ? (String) value : mapper.writeValueAsString(value);
            // Always tagged application/xml; charset=UTF-8, never text/xml.
            return new StringEntity(body, ContentType.APPLICATION_XML.withCharset(StandardCharsets.UTF_8));
        } catch (JsonProcessingException e) {
            throw new RestClientException("Cannot serialize request body of " + value.getClass().getName(), e);
        }
    }

    @Override
    public String prettyPrint(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        try {
            // INDENT_OUTPUT is set on this writer only, so the shared mapper still writes compact
            // request bodies in writeAsEntity.
            return mapper.writer().with(SerializationFeature.INDENT_OUTPUT).writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // Serialization failure falls back to toString.
            return String.valueOf(value);
        }
    }
}
