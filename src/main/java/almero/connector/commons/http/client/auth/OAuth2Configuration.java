package almero.connector.commons.http.client.auth;

/**
 * Configuration keys for OAuth2 client credentials authentication.
 *
 * <p>These keys are used by {@link OAuth2AuthHandler.Builder#configuration(almero.connector.ConnectionConfiguration)}
 * to load the OAuth2 credentials from a configuration.</p>
 *
 * @see OAuth2AuthHandler
 */
public class OAuth2Configuration {
    public static final String OAUTH_ENDPOINT = "connection.oauth.endpoint";
    public static final String CLIENT_ID = "connection.oauth.client_id";
    public static final String CLIENT_SECRET = "connection.oauth.client_secret";
    /**
     * The value is split on single spaces into the scope list, so "read write" becomes [read,
     * write].
     */
    public static final String SCOPE = "connection.oauth.scope";
    public static final String RESOURCE = "connection.oauth.resource";

    /**
     * Default OAuth2 token endpoint path.
     */
    public static final String DEFAULT_OAUTH_ENDPOINT = "/oauth2/token";
}
