package almero.connector.commons.http.client.auth;

import java.util.List;

import almero.connector.commons.http.client.RestClient;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.Pair;

/**
 * Supplies the credentials RestClient adds to each request.
 */
public interface AuthHandler {

    List<Pair<String, String>> authenticationHeaders(TracingContext ctx, RestClient client);

    /**
     * Query parameters added before the request's own.
     */
    default List<Pair<String, String>> authenticationParams(TracingContext ctx, RestClient client) {
        return List.of();
    }

    /**
     * True when the credentials can be renewed: a 401 then resets the handler and resends once.
     */
    default boolean retryOnUnauthorized() {
        return false;
    }

    default void reset() {
    }

    default boolean needsCookies() {
        return false;
    }
}
