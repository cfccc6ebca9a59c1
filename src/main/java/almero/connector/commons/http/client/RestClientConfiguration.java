/*
 * Configuration key names for the REST client; ApacheHttp5ClientBuilder reads TIMEOUT and
 * KEEP_ALIVE as long milliseconds, and two keys under the debug prefix control HTTP recording.
 */
package almero.connector.commons.http.client;

public class RestClientConfiguration {
    public static final String API_ENDPOINT = "connection.url";
    public static final String TIMEOUT = "connection.timeout";
    public static final String KEEP_ALIVE = "connection.keep_alive";

    // Debugging
    public static final String RECORDING = "debug.record_http";
    public static final String RECORD_LIST = "debug.record_http_list";
}
