package almero.connector.commons.http.client;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;

/**
 * Reads CSV with the first line as header, as a List of the requested collection's element type
 * (e.g. {@code List<Map<String, String>>} or a list of beans).
 */
public class HttpCsvMapper implements EntityMapper {
    private final CsvMapper mapper = new CsvMapper();

    private HttpCsvMapper() {
    }

    public static HttpCsvMapper of() {
        return new HttpCsvMapper();
    }

    @Override
    public <T> T readEntity(HttpEntity entity, JavaType type) throws IOException, ParseException {
        JavaType rowType = type.getContentType() != null ? type.getContentType() : mapper.constructType(Map.class);
        String body = EntityUtils.toString(entity, StandardCharsets.UTF_8);
        //noinspection unchecked
        return (T) mapper.readerFor(rowType)
                .with(CsvSchema.emptySchema().withHeader())
                .readValues(body)
                .readAll();
    }

    @Override
    public String prettyPrint(Object value) {
        return String.valueOf(value);
    }
}
