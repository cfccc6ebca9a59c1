/*
 * Configuration key names for the username and password of basic authentication.
 */
package almero.connector.commons.http.client.auth;

public class BasicAuthConfiguration {
    public static final String USERNAME = "connection.username";
    public static final String PASSWORD = "connection.password";
}
