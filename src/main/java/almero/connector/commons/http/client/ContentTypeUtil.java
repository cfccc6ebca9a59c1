/*
 * Provides regex patterns and fixed ContentType values for classifying response media types, a
 * lenient reader of an entity's Content-Type that defaults to octet-stream, and a splitter for
 * structured subtypes.
 */
package almero.connector.commons.http.client;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.jetbrains.annotations.NotNull;

/**
 * Content types RestClient picks its entity mapper by.
 */
public final class ContentTypeUtil {
    /**
     * JSON, also with a structured suffix and parameters, e.g. "application/vnd.api+json; charset=UTF-8".
     */
    public static final Pattern REGEX_APPLICATION_JSON =
            Pattern.compile("application/([^/;\\s]+\\+)?json(\\s*;.*)?", Pattern.CASE_INSENSITIVE);
    /**
     * Matches application/yaml and application/x-yaml, with an optional structured suffix and
     * optional parameters; text/yaml does not match, which is why ALL_YAML_TYPES lists it
     * separately.
     */
    public static final Pattern REGEX_APPLICATION_YAML =
            Pattern.compile("application/([^/;\\s]+\\+)?(x-)?yaml(\\s*;.*)?", Pattern.CASE_INSENSITIVE);
    /**
     * The four YAML media types, including the text/ forms the regex misses.
     */
    public static final List<ContentType> ALL_YAML_TYPES = List.of(
            ContentType.create("application/yaml"),
            ContentType.create("application/x-yaml"),
            ContentType.create("text/yaml"),
            ContentType.create("text/x-yaml"));
    public static final ContentType APPLICATION_ZIP = ContentType.create("application/zip");
    public static final ContentType TEXT_CSV = ContentType.create("text/csv");
    public static final ContentType OCTET_STREAM = ContentType.APPLICATION_OCTET_STREAM;
    public static final ContentType PLAIN_TEXT = ContentType.TEXT_PLAIN;

    private ContentTypeUtil() {
    }

    /**
     * A missing Content-Type is read as application/octet-stream.
     */
    @NotNull
    public static ContentType contentType(@NotNull HttpEntity entity) {
        // parseLenient ignores an invalid charset name instead of failing, and a null result also
        // falls back to OCTET_STREAM.
        ContentType contentType = entity.getContentType() != null ? ContentType.parseLenient(entity.getContentType()) : null;
        return contentType != null ? contentType : OCTET_STREAM;
    }

    /**
     * The subtype split on "+", so "application/atom+xml" gives [atom, xml].
     */
    @NotNull
    public static Set<String> subTypeSet(@NotNull String mimeType) {
        // Everything after the first slash, lower-cased; without a slash indexOf gives -1, so the
        // whole string is kept, and parameters such as "; charset=utf-8" stay attached.
        String subType = mimeType.substring(mimeType.indexOf('/') + 1).toLowerCase();
        // Set.of throws IllegalArgumentException on duplicate parts, e.g. "a+a".
        return Set.of(subType.split("\\+"));
    }
}
