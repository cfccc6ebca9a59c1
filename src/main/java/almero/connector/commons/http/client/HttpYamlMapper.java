/*
 * Reuses all of HttpJsonMapper's reading, writing and printing with a YAML mapper, and tags
 * request bodies as application/yaml.
 */
package almero.connector.commons.http.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import org.apache.hc.core5.http.ContentType;

/**
 * The JSON mapping over Jackson YAML; parse errors are JsonParsingException too.
 */
public class HttpYamlMapper extends HttpJsonMapper {

    private HttpYamlMapper() {
        // The content type has no charset here; writeAsEntity adds UTF-8.
        super(YAMLMapper.builder()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .addModule(new Jdk8Module())
                .build(), ContentType.create("application/yaml"));
    }

    public static HttpYamlMapper of() {
        return new HttpYamlMapper();
    }
}
