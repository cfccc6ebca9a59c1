package almero.connector.commons.http.client.auth;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.ConnectionConfiguration;
import almero.connector.commons.http.client.RestClient;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.Pair;

/**
 * Authentication handler that uses a simple pre-shared Bearer token.
 *
 * <p>This handler adds an {@code Authorization: Bearer <token>} header to every outgoing request.
 * It is intended for APIs that authenticate using a pre-issued, static token rather than OAuth2
 * client credentials or username/password.</p>
 *
 * <p>The token can be provided explicitly or loaded from a {@link ConnectionConfiguration} using
 * the {@value #TOKEN} configuration key.</p>
 *
 * <h2>Examples</h2>
 *
 * <h3>From a token string</h3>
 *
 * <pre>{@code
 * SimpleBearerAuthHandler authHandler = SimpleBearerAuthHandler.of("my-static-token");
 * RestClient client = new RestClient("https://api.example.com", authHandler);
 * }</pre>
 *
 * <h3>From configuration</h3>
 *
 * <pre>{@code
 * SimpleBearerAuthHandler authHandler = SimpleBearerAuthHandler.of(configuration);
 * if (authHandler != null) {
 *     RestClient client = new RestClient("https://api.example.com", authHandler);
 * }
 * }</pre>
 */
public class SimpleBearerAuthHandler implements AuthHandler {

    /**
     * Configuration key for the Bearer token.
     */
    public static final String TOKEN = "connection.token";

    @NotNull
    private final String token;

    private SimpleBearerAuthHandler(@NotNull String token) {
        this.token = token;
    }

    /**
     * Creates a {@link SimpleBearerAuthHandler} with the given token.
     *
     * @param token the Bearer token (must not be null)
     * @return a new SimpleBearerAuthHandler instance
     * @throws NullPointerException if token is null
     */
    @NotNull
    public static SimpleBearerAuthHandler of(String token) {
        // A null token fails here, at construction, instead of producing "Bearer null" on every
        // request.
        return new SimpleBearerAuthHandler(Objects.requireNonNull(token));
    }

    /**
     * Creates a {@link SimpleBearerAuthHandler} from the given configuration.
     *
     * <p>Returns {@code null} if no token is configured.</p>
     *
     * @param configuration the connection configuration
     * @return a new SimpleBearerAuthHandler instance, or {@code null} if no token is configured
     */
    @Nullable
    public static SimpleBearerAuthHandler of(@NotNull ConnectionConfiguration configuration) {
        // An absent key yields null rather than an exception, so callers can check the result and
        // fall back to another handler.
        return configuration.getStringOptional(TOKEN)
                .map(SimpleBearerAuthHandler::of)
                .orElse(null);
    }

    @Override
    public List<Pair<String, String>> authenticationHeaders(TracingContext ctx, RestClient client) {
        // The token is fixed, so this handler overrides neither retryOnUnauthorized nor reset.
        // Unlike OAuth2AuthHandler, there is nothing to renew on a 401.
        return Collections.singletonList(Pair.of("Authorization", "Bearer " + token));
    }
}
