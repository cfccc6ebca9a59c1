/*
 * Unchecked parse failure that keeps the raw text that failed, possibly null, next to the
 * underlying cause.
 */
package almero.connector.commons.json;

import org.jetbrains.annotations.Nullable;

public class JsonParsingException extends RuntimeException {
    @Nullable
    private final String body;

    public JsonParsingException(String message, @Nullable String body, Throwable cause) {
        super(message, cause);
        this.body = body;
    }

    @Nullable
    public String getBody() {
        return body;
    }
}
