/*
 * Reads response bodies into Jackson types and writes request values as entities tagged with the
 * mapper's content type. The protected constructor lets a subclass supply another ObjectMapper and
 * media type, as HttpYamlMapper does. Reading decodes the whole body to text first, so that text
 * is still available for the parse-error exception.
 */
package almero.connector.commons.http.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.jetbrains.annotations.NotNull;

import almero.connector.commons.json.JsonParsingException;

/**
 * Jackson JSON mapping; unknown properties are ignored and Jdk8Module reads Optional.
 */
public class HttpJsonMapper implements EntityMapper {
    @NotNull
    private final ObjectMapper mapper;
    @NotNull
    private final ContentType contentType;

    /**
     * mapper drives reading, writing and printing; contentType is used only by writeAsEntity.
     */
    protected HttpJsonMapper(@NotNull ObjectMapper mapper, @NotNull ContentType contentType) {
        this.mapper = mapper;
        this.contentType = contentType;
    }

    public static HttpJsonMapper of() {
        return new HttpJsonMapper(JsonMapper.builder()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .addModule(new Jdk8Module())
                .build(), ContentType.APPLICATION_JSON);
    }

    /**
     * A body that does not parse or map throws JsonParsingException carrying that body.
     */
    @Override
    public <T> T readEntity(HttpEntity entity, JavaType type) throws IOException, ParseException {
        // UTF-8 is only the fallback when the entity declares no charset; the whole body is
        // buffered as a String.
        String body = EntityUtils.toString(entity, StandardCharsets.UTF_8);
        try {
            return mapper.readValue(body, type);
        } catch (JsonProcessingException e) {
            // getOriginalMessage leaves out Jackson's location suffix, and the raw body travels in
            // the exception for the caller to inspect.
            throw new JsonParsingException("Invalid response body: " + e.getOriginalMessage(), body, e);
        }
    }

    public HttpEntity writeAsEntity(Object value) {
        try {
            // UTF-8 is added to the stored content type, e.g. application/json becomes
            // application/json; charset=UTF-8.
            return new StringEntity(mapper.writeValueAsString(value), contentType.withCharset(StandardCharsets.UTF_8));
        } catch (JsonProcessingException e) {
            throw new RestClientException("Cannot serialize request body of " + value.getClass().getName(), e);
        }
    }

    @Override
    public String prettyPrint(Object value) {
        try {
            // A value Jackson cannot serialize is still logged via String.valueOf instead of
            // failing the log call.
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(value);
        } catch (JsonProcessingException e) {
            return String.valueOf(value);
        }
    }
}
