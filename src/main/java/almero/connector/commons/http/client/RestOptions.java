package almero.connector.commons.http.client;

/**
 * Per-request flags passed to the request builder's options(...). OAuth2AuthHandler combines
 * NO_AUTH with FORM_ENCODED for its token request. NO_AUTH keeps that call from asking the same
 * handler for headers again, which would recurse. FORM_ENCODED sends the parameter map as form
 * fields instead of JSON. XML is documented as a shorthand that turns on both XML_QUERY and
 * XML_RESPONSE.
 */
public enum RestOptions {

    /**
     * Disables HTTP body logging before the request is sent.
     *
     * <p>This option is useful when the request body contains sensitive information (passwords, tokens, PII, etc.)
     * that must not appear in the logs.</p>
     */
    NO_BODY_LOG,

    /**
     * Disables authentication for this request.
     *
     * <p>Use this option when the request must be sent without credentials, regardless of the authentication
     * handler configured on the {@link RestClient}.</p>
     */
    NO_AUTH,

    /**
     * Sends the request body as {@code application/x-www-form-urlencoded}.
     *
     * <p>This option is only used for requests with a body (POST, PUT, PATCH). When this option is active,
     * the body must be a {@link java.util.Map Map&lt;String, String&gt;} and will be encoded as form parameters
     * instead of being serialized as JSON.</p>
     */
    FORM_ENCODED,

    /**
     * Marks the request as a file download.
     *
     * <p>When this option is active, the response body is saved to a temporary file on disk instead of being
     * kept in memory. The response entity will contain a {@link java.io.File File} object.</p>
     */
    DOWNLOAD_FILE,

    /**
     * Treats the request body as an XML string and sends it as-is without JSON serialization.
     *
     * <p>This option is only used for requests with a body (POST, PUT, PATCH). The body must be
     * pre-formatted as an XML string. Use this option in combination with {@link #XML_RESPONSE}
     * when the API expects XML queries and returns XML responses.</p>
     *
     * <p>The {@code Content-Type} header will be set to {@code application/xml}.</p>
     */
    XML_QUERY,

    /**
     * The REST API is expected to return an XML.
     * The format of this response is then kept as is as a String, no conversion is applied.
     */
    XML_RESPONSE,

    /**
     * Sends an XML query (instead of JSON) to the server.
     * This option automatically enables {XML_QUERY} and {XML_RESPONSE}.
     */
    XML,

    /**
     * If set, a trailing slash is added at the end of the request path before doing the request.
     */
    PATH_TRAILING_SLASH

}
