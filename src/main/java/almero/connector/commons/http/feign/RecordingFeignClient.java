/*
 * Wraps a Feign client so that responses to requests whose path matches one of the configured
 * wildcard patterns are also saved as WireMock stub pairs. Each pair is a body file under __files
 * and a mapping JSON under mappings that points to it. Each call goes to the delegate first. For a
 * matching request the body is buffered, the response is rebuilt on those bytes, and both files
 * are written under one name built from a running sequence number and a slug of method and path.
 * Failures while writing files are only logged.
 */
package almero.connector.commons.http.feign;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.commons.log.SimpleLogger;

/**
 * Generates WireMock stub directory from real HTTP traffic, in a directory structure of
 * <blockquote><pre>
 * ${stubsDir}
 * ├── mappings
 * │   ├── 001-get-myapi-urn-almero-id-one.json
 * │   ├── 002-get-myapi-urn-almero-id-two.json
 * ...
 * └── __files
 *     ├── 001-get-myapi-urn-almero-id-one.json
 *     ├── 002-get-myapi-urn-almero-id-two.json
 * ...
 * </pre></blockquote>
 *
 * <p>Achieve this by decorating the {@link #execute(Request, Request.Options)}.</p>
 */
public class RecordingFeignClient implements Client {
    private static final SimpleLogger log = SimpleLogger.of(RecordingFeignClient.class);

    public static final String HTTP_SCHEMA_PREFIX_SEPARATOR = "://";

    private final Client delegate;
    private final Path mappingsDir;
    private final Path filesDir;
    private final ObjectMapper mapper;
    /**
     * Shared across threads; incrementAndGet gives each recorded call its own number starting at
     * 1, so file names sort in recording order.
     */
    private final AtomicInteger counter = new AtomicInteger();
    private final AtomicBoolean initialized = new AtomicBoolean();
    private final List<String> recordingPaths;

    public RecordingFeignClient(Client delegate, Path outputDir, @NotNull List<String> recordingPaths) {
        this.delegate = delegate;
        this.mappingsDir = outputDir.resolve("mappings");
        this.filesDir = outputDir.resolve("__files");
        this.mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
        // An empty list becomes the single pattern "**", which WildcardPathMatcher accepts for
        // every path, so every call is recorded.
        this.recordingPaths = recordingPaths.isEmpty() ? List.of("**") : recordingPaths;
    }

    public RecordingFeignClient(Client delegate, Path outputDir) {
        this(delegate, outputDir, List.of());
    }

    @Override
    public Response execute(Request request, Request.Options options) throws IOException {
        // An exception from the delegate propagates before anything is recorded.
        final var response = delegate.execute(request, options);
        return mayRecordResponse(request, response);
    }

    @Nullable
    private Response mayRecordResponse(Request request, Response response) throws IOException {
        if (shallRecord(request)) {
            // The body stream can be read only once, so the response is rebuilt on the buffered
            // bytes for the caller. A failed read reaches the caller, as the stream is spent.
            byte[] body = extractBody(response);
            response = response.toBuilder().body(body != null ? body : new byte[0]).build();
            try {
                ensureDirectories();
                record(request, response, body);
            } catch (Exception e) {
                // Errors from creating directories or writing files are logged and swallowed, and
                // the rebuilt response is still returned.
                log.entry("recording_feign_client_error").error(e);
            }
        }
        return response;
    }

    private boolean shallRecord(Request request) {
        // The host is stripped first, and the matcher drops the query string before comparing
        // segments.
        return recordingPaths.stream().anyMatch(pattern ->
            WildcardPathMatcher.matches(pattern, stripHost(request.url())));
    }

    /**
     * Reads the whole body into memory and closes its stream; a response without a body yields an
     * empty array.
     */
    private static byte @Nullable [] extractBody(@NotNull Response response) throws IOException {
        if (response.body() != null) {
            try (final InputStream is = response.body().asInputStream()) {
                return is.readAllBytes();
            }
        }
        return new byte[0];
    }

    private void ensureDirectories() throws IOException {
        // Set only once both directories exist, so a failed creation is tried again by the next
        // recorded call.
        if (!initialized.get()) {
            Files.createDirectories(mappingsDir);
            Files.createDirectories(filesDir);
            initialized.set(true);
        }
    }

    private void record(Request request, Response response, byte[] responseBody) throws IOException {
        // Example: if the third recorded call is a GET to /myapi/one, it gets sequence 3 and base
        // name "003-get-myapi-one". Past 999 the number grows to four digits.
        int seq = counter.incrementAndGet();
        final var slug = toSlug(request.httpMethod().name(), request.url());
        final var baseName = String.format("%03d-%s", seq, slug);

        // Write body file
        final var bodyFileName = baseName + ".json";
        // The body file gets a .json suffix whatever its content type, and the mapping refers to
        // it by this name, which WireMock resolves under __files.
        Files.write(filesDir.resolve(bodyFileName), responseBody != null ? responseBody : new byte[0]);

        // Build mapping
        Map<String, Object> mapping = buildMapping(request, response, bodyFileName);
        byte[] mappingBytes = mapper.writeValueAsBytes(mapping);
        Files.write(mappingsDir.resolve(baseName + ".json"), mappingBytes);
    }

    /**
     * Uses ordered maps so the indented JSON lists request before response. The request part holds
     * the method, the host-less URL with its query string, and a UTF-8 decoded body when one
     * exists; the response part holds status, body file name and headers.
     */
    private static Map<String, Object> buildMapping(Request request, Response response, String bodyFileName) {
        Map<String, Object> root = new LinkedHashMap<>();

        // Request matching (always path-only)
        Map<String, Object> req = new LinkedHashMap<>();
        req.put("method", request.httpMethod().name());
        req.put("url", stripHost(request.url()));
        if (request.body() != null && request.body().length > 0) {
            req.put("body", new String(request.body(), StandardCharsets.UTF_8));
        }
        root.put("request", req);

        // Response
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("status", response.status());
        resp.put("bodyFileName", bodyFileName);

        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, Collection<String>> e : response.headers().entrySet()) {
            if (e.getKey() != null && e.getValue() != null && !e.getValue().isEmpty()) {
                // Only the first value of each header is kept. Headers with a null name or no
                // values are skipped, and the headers key is left out when none remain.
                headers.put(e.getKey(), e.getValue().iterator().next());
            }
        }
        if (!headers.isEmpty()) {
            resp.put("headers", headers);
        }
        root.put("response", resp);

        return root;
    }

    private static String stripHost(String url) {
        int idx = url.indexOf("/", url.indexOf(HTTP_SCHEMA_PREFIX_SEPARATOR) + HTTP_SCHEMA_PREFIX_SEPARATOR.length());
        return idx >= 0 ? url.substring(idx) : url;
    }

    private static String toSlug(String method, String url) {
        String path = stripHost(url);
        // Remove query string for slug
        int qIdx = path.indexOf('?');
        if (qIdx >= 0) path = path.substring(0, qIdx);
        // Example: GET with path "/myapi/urn.almero.id/one?x=1" gives
        // "get-myapi-urn-almero-id-one". Runs of slashes or dots become one dash, and leading and
        // trailing ones are dropped.
        return (method.toLowerCase() + "-" + path.replaceAll("^/+", "").replaceAll("[/.]+", "-").replaceAll("-+$", ""))
            .replaceAll("-+", "-");
    }
}
