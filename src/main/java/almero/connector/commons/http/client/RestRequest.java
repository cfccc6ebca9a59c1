/*
 * Describes a single REST call as a record, assembled through a fluent Builder whose T ties the
 * declared response type to the value the call yields. The response type is fixed when the builder
 * is created, from a Class or a TypeReference. Every other field has a default: empty lists, an
 * empty option set, and null for context, base, timeout and keep-alive.
 */
package almero.connector.commons.http.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.net.URI;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.Pair;

/**
 * One call of a RestClient: where it goes, what it sends and what type the body is read into.
 */
public record RestRequest<T>(
        @Nullable TracingContext ctx,
        @Nullable URI base,
        @NotNull List<String> path,
        @NotNull List<Pair<String, String>> queryParams,
        @NotNull List<Pair<String, String>> headers,
        @NotNull List<AcceptedType> accept,
        @NotNull Set<RestOptions> options,
        @NotNull JavaType responseType,
        @Nullable Long timeout,
        @Nullable Long keepAlive) {

    /**
     * A null response type means Void: the body is not read.
     */
    public static <T> Builder<T> builder(@Nullable Class<T> responseType) {
        // A null Class is read as Void.class, so both overloads agree on what no response type
        // means.
        return new Builder<>(TypeFactory.defaultInstance().constructType(responseType != null ? responseType : Void.class));
    }

    /**
     * A TypeReference keeps generic arguments such as List<Map<String, Object>>, which a Class
     * cannot express.
     */
    public static <T> Builder<T> builder(@Nullable TypeReference<T> responseType) {
        TypeFactory typeFactory = TypeFactory.defaultInstance();
        return new Builder<>(responseType != null ? typeFactory.constructType(responseType) : typeFactory.constructType(Void.class));
    }

    public static final class Builder<T> {
        /**
         * Set only in the constructor, so the JavaType always matches the T chosen by the factory
         * method.
         */
        @NotNull
        private final JavaType responseType;
        private TracingContext ctx;
        private URI base;
        private List<String> path = List.of();
        private List<Pair<String, String>> queryParams = List.of();
        private List<Pair<String, String>> headers = List.of();
        private List<AcceptedType> accept = List.of();
        /**
         * Starts empty, so a request without options() has no options rather than null.
         */
        private Set<RestOptions> options = EnumSet.noneOf(RestOptions.class);
        private Long timeout;
        private Long keepAlive;

        private Builder(@NotNull JavaType responseType) {
            this.responseType = responseType;
        }

        public Builder<T> ctx(@Nullable TracingContext ctx) {
            this.ctx = ctx;
            return this;
        }

        public Builder<T> base(@Nullable URI base) {
            this.base = base;
            return this;
        }

        /**
         * Split on "/" with empty parts dropped, so "/items/" gives [items] and "" leaves the base
         * untouched.
         */
        public Builder<T> path(@NotNull String path) {
            // Example: "a//b/" splits to [a, "", b] and becomes [a, b]; a second call replaces the
            // path rather than appending to it.
            this.path = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).collect(Collectors.toList());
            return this;
        }

        public Builder<T> queryParams(@NotNull List<Pair<String, String>> queryParams) {
            this.queryParams = queryParams;
            return this;
        }

        public Builder<T> headers(@NotNull List<Pair<String, String>> headers) {
            this.headers = headers;
            return this;
        }

        public Builder<T> accept(AcceptedType... accept) {
            // List.of throws NullPointerException on a null element; calling with no arguments
            // clears the list.
            this.accept = List.of(accept);
            return this;
        }

        public Builder<T> options(RestOptions... options) {
            // Each call starts from an empty set, so options(A) then options(B) keeps only B, and
            // repeated values collapse.
            this.options = EnumSet.noneOf(RestOptions.class);
            this.options.addAll(Arrays.asList(options));
            return this;
        }

        public Builder<T> timeout(@Nullable Long timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder<T> keepAlive(@Nullable Long keepAlive) {
            this.keepAlive = keepAlive;
            return this;
        }

        /**
         * Every setter assigns a new value instead of mutating the old one, so a record built
         * earlier is unaffected by later builder calls.
         */
        public RestRequest<T> build() {
            return new RestRequest<>(ctx, base, path, queryParams, headers, accept, options, responseType, timeout, keepAlive);
        }
    }
}
