/*
 * Unpacks a ZIP body entry by entry into an insertion-ordered map from name to bytes, ignoring the
 * requested type, and prints names with sizes.
 */
package almero.connector.commons.http.client;

import com.fasterxml.jackson.databind.JavaType;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.hc.core5.http.HttpEntity;

/**
 * Reads a ZIP archive as a Map of entry name to content, in archive order.
 */
public class HttpZipMapper implements EntityMapper {

    private HttpZipMapper() {
    }

    public static HttpZipMapper of() {
        return new HttpZipMapper();
    }

    @Override
    public <T> T readEntity(HttpEntity entity, JavaType type) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // Closing the ZipInputStream also closes the entity's content stream.
        try (ZipInputStream zip = new ZipInputStream(entity.getContent())) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // readAllBytes stops at the end of the current entry; directory entries get empty
                // arrays, and a repeated name replaces the earlier bytes but keeps its first
                // position.
                entries.put(entry.getName(), zip.readAllBytes());
            }
        }
        //noinspection unchecked
        return (T) entries;
    }

    @Override
    public String prettyPrint(Object value) {
        // Example: a.txt with 3 bytes and directory b/ print "[a.txt (3 bytes), b/ (0 bytes)]".
        return ((Map<?, ?>) value).entrySet().stream()
                .map(e -> e.getKey() + " (" + ((byte[]) e.getValue()).length + " bytes)")
                .collect(Collectors.joining(", ", "[", "]"));
    }
}
