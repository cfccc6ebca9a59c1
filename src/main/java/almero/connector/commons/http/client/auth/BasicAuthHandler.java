/*
 * Supplies a fixed HTTP Basic Authorization header: the constructor builds the header once, and
 * each authenticationHeaders call returns that same single-element list, ignoring the tracing
 * context and client.
 */
package almero.connector.commons.http.client.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import almero.connector.commons.http.client.RestClient;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.Pair;

public class BasicAuthHandler implements AuthHandler {

    @NotNull
    private final List<Pair<String, String>> credentials;

    private BasicAuthHandler(@NotNull String username, @NotNull String password) {
        String creds = username + ":" + password;
        // Joins the username and password with a colon, UTF-8 encodes and Base64 encodes them;
        // username "a" and password "b" give "Basic YTpi".
        String basic = "Basic " + Base64.getEncoder().encodeToString(creds.getBytes(StandardCharsets.UTF_8));
        this.credentials = Collections.singletonList(Pair.of("Authorization", basic));
    }

    public static @NotNull BasicAuthHandler of(@NotNull String username, @NotNull String password) {
        return new BasicAuthHandler(username, password);
    }

    @Override
    public List<Pair<String, String>> authenticationHeaders(TracingContext ctx, RestClient client) {
        return credentials;
    }
}
