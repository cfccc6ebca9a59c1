/*
 * Builds one log line per event on top of an slf4j Logger: an Entry collects key=value fields in
 * call order plus an optional trailing body, and a terminal call logs it. Level methods check the
 * level before message(), so neither string building nor Supplier evaluation happens when the
 * level is off. The exception variants skip that check: they pass the message to warn and hand the
 * same text to a factory, returning an exception for the caller to throw.
 */
package almero.connector.commons.log;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import almero.connector.commons.util.Pair;

/**
 * Structured log entries over slf4j: {@code event key=value ... body=...}. Supplier values are
 * evaluated only when the message is built, and a disabled level builds nothing.
 */
public final class SimpleLogger {
    @NotNull
    private final Logger logger;

    private SimpleLogger(@NotNull Logger logger) {
        this.logger = logger;
    }

    public static SimpleLogger of(Class<?> clazz) {
        return new SimpleLogger(LoggerFactory.getLogger(clazz));
    }

    public Entry entry(String event) {
        return new Entry(event);
    }

    /**
     * fields is a plain ArrayList, so an Entry is not for concurrent use.
     */
    public final class Entry {
        private final String event;
        private final List<Pair<String, Object>> fields = new ArrayList<>();
        @Nullable
        private Object body;

        private Entry(String event) {
            this.event = event;
        }

        public Entry context(@Nullable TracingContext ctx) {
            // A null context adds nothing, so entries made without tracing simply lack trace_id.
            return ctx != null ? with("trace_id", ctx.getTraceId()) : this;
        }

        public Entry with(String key, @Nullable Object value) {
            // Keys are not deduplicated; adding one key twice prints both pairs in order.
            fields.add(Pair.of(key, value));
            return this;
        }

        public Entry startTime(Instant startTime) {
            // The duration is measured when startTime is called, not when the line is logged; e.g.
            // a start 1.5 s earlier adds duration_ms=1500.
            return with("duration_ms", Duration.between(startTime, Instant.now()).toMillis());
        }

        public Entry body(@Nullable String body) {
            this.body = body;
            return this;
        }

        /**
         * Either body overload replaces any earlier body; only this Supplier form defers the work
         * to message time.
         */
        public Entry body(Supplier<String> body) {
            this.body = body;
            return this;
        }

        public void trace() {
            if (logger.isTraceEnabled()) {
                logger.trace(message());
            }
        }

        public void debug() {
            if (logger.isDebugEnabled()) {
                logger.debug(message());
            }
        }

        public void debug(Throwable t) {
            if (logger.isDebugEnabled()) {
                logger.debug(message(), t);
            }
        }

        public void info() {
            if (logger.isInfoEnabled()) {
                logger.info(message());
            }
        }

        public void error(Throwable t) {
            if (logger.isErrorEnabled()) {
                logger.error(message(), t);
            }
        }

        /**
         * Logs the message at warn and returns the exception made from that same message.
         */
        public <E extends RuntimeException> E exception(Function<String, E> factory) {
            // The text is built even when warn is off, because the exception needs it.
            String message = message();
            logger.warn(message);
            return factory.apply(message);
        }

        public <E extends RuntimeException> E exception(Throwable cause, BiFunction<String, Throwable, E> factory) {
            String message = message();
            logger.warn(message, cause);
            return factory.apply(message, cause);
        }

        /**
         * Example: event "call" with a=1, b=null and body "x" gives "call a=1 b=null body=x".
         */
        private String message() {
            StringBuilder sb = new StringBuilder(event);
            for (Pair<String, Object> field : fields) {
                sb.append(' ').append(field.getKey()).append('=').append(evaluate(field.getValue()));
            }
            // A null body is left out, but a Supplier that returns null prints body=null.
            if (body != null) {
                sb.append(" body=").append(evaluate(body));
            }
            return sb.toString();
        }

        private Object evaluate(@Nullable Object value) {
            // A Supplier value is unwrapped once, at message time; if its get throws, the log call
            // throws too.
            return value instanceof Supplier ? ((Supplier<?>) value).get() : value;
        }
    }
}
