package almero.connector.commons.http.client;

/**
 * Media types a request can ask for in its Accept header.
 */
public enum AcceptedType {
    ANY("*/*"),
    JSON("application/json"),
    APPLICATION_XML("application/xml"),
    TEXT_XML("text/xml");

    private final String mediaType;

    AcceptedType(String mediaType) {
        this.mediaType = mediaType;
    }

    @Override
    public String toString() {
        return mediaType;
    }
}
