/*
 * Unchecked failure of XML deserialization that carries the raw body, possibly null, beside the
 * message and cause.
 */
package almero.connector.commons.xml;

import org.jetbrains.annotations.Nullable;

public class XmlDeserializationException extends RuntimeException {
    @Nullable
    private final String body;

    public XmlDeserializationException(String message, @Nullable String body, Throwable cause) {
        super(message, cause);
        this.body = body;
    }

    @Nullable
    public String getBody() {
        return body;
    }
}
