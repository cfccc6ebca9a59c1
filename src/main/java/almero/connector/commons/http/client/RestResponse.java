/*
 * Carries a response's status, headers and undecoded body as a record with a small builder. Unset
 * fields default to status 0, no headers and a null body.
 */
package almero.connector.commons.http.client;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.commons.util.Pair;

/**
 * The raw status, headers and body of a response, for callers that ask for RestResponse as type.
 */
public record RestResponse(int statusCode, @NotNull List<Pair<String, String>> headers, byte @Nullable [] body) {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private int statusCode;
        private List<Pair<String, String>> headers = List.of();
        private byte[] body;

        private Builder() {
        }

        public Builder statusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public Builder headers(@NotNull List<Pair<String, String>> headers) {
            this.headers = headers;
            return this;
        }

        public Builder body(byte @Nullable [] body) {
            this.body = body;
            return this;
        }

        public RestResponse build() {
            return new RestResponse(statusCode, headers, body);
        }
    }
}
