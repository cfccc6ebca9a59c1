package almero.connector.commons.http.feign;

import java.util.Arrays;

/**
 * Token-based wildcard path matching.
 * <ul>
 *   <li>{@code **} – zero or more consecutive path segments (any depth); as the last token it needs at least
 *   one remaining segment, unless it is the whole pattern</li>
 *   <li>{@code *} – exactly one path segment</li>
 *   <li>literal segments – must match exactly</li>
 * </ul>
 *
 * Trailing slashes are ignored; empty segments created by double slashes are dropped.
 * The path is extracted from the URL by stripping scheme and host.
 */
class WildcardPathMatcher {

    public static final String HTTP_SCHEMA_PREFIX_SEPARATOR = "://";

    private WildcardPathMatcher() {}

    /**
     * @param pattern path pattern, e.g. {@code /gitlab/*} or {@code /gitlab/**}
     * @param url     full URL (scheme + host + path) or a bare path
     */
    static boolean matches(String pattern, String url) {
        final var patternParts = splitPath(pattern);
        final var pathParts = splitPath(extractPath(url));

        // Match patternParts against pathParts
        return matchParts(patternParts, 0, pathParts, 0);
    }

    private static String extractPath(String url) {
        int schemeEnd = url.indexOf(HTTP_SCHEMA_PREFIX_SEPARATOR);
        if (schemeEnd >= 0) {
            // Drop scheme and host, keep only the path
            int pathStart = url.indexOf('/', schemeEnd + HTTP_SCHEMA_PREFIX_SEPARATOR.length());
            url = pathStart >= 0 ? url.substring(pathStart) : "/";
        }
        // Strip query string
        int qIdx = url.indexOf('?');
        return qIdx >= 0 ? url.substring(0, qIdx) : url;
    }

    /**
     * Both "/" and "" give no segments at all.
     */
    private static String[] splitPath(String path) {
        // Split on / and drop empty segments
        return Arrays.stream(path.split("/"))
            .filter(s -> !s.isEmpty())           // from leading, trailing or doubled slashes
            .toArray(String[]::new);
    }

    /**
     * Backtracking match that succeeds only when pattern and path are both fully consumed.
     */
    private static boolean matchParts(String[] pattern, int pi, String[] path, int si) {
        while (pi < pattern.length) {
            String token = pattern[pi];

            if ("**".equals(token)) {
                // ** is last token: matches the remaining segments (at least one, unless nothing was matched yet)
                if (pi == pattern.length - 1) {
                    return path.length > si || si == 0;
                }
                // Try matching the rest of pattern starting at different path positions
                for (int i = si; i <= path.length; i++) {
                    if (matchParts(pattern, pi + 1, path, i)) {
                        return true;
                    }
                }
                return false;
            }

            if (si >= path.length) {
                return false; // pattern has more tokens but path is exhausted
            }

            if (!"*".equals(token) && !token.equals(path[si])) {
                return false; // literal segment mismatch
            }

            pi++;
            si++;
        }
        // Path segments left over after the last token make the match fail.
        return si == path.length;
    }
}
