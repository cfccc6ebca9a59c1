package almero.connector.commons.http.feign;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Feign {@link RequestInterceptor} that adds an {@code Authorization: Bearer <token>}
 * header to every outgoing Feign request.
 */
public class BearerAuthInterceptor implements RequestInterceptor {

    @NotNull
    private final String token;

    private BearerAuthInterceptor(@NotNull String token) {
        this.token = token;
    }

    /**
     * Produces a {@link BearerAuthInterceptor} with the given token.
     *
     * @param token the Bearer token (must not be null)
     * @return a new {@link BearerAuthInterceptor} instance
     * @throws NullPointerException if token is null
     */
    public static BearerAuthInterceptor of(String token) {
        // A null token fails here, at creation, instead of producing "Bearer null" on every
        // request.
        return new BearerAuthInterceptor(Objects.requireNonNull(token, "token must not be null"));
    }

    @Override
    public void apply(RequestTemplate template) {
        // Added to every request the Feign client builds. The token is fixed, so it is never
        // refreshed or retried.
        template.header("Authorization", "Bearer " + token);
    }
}
