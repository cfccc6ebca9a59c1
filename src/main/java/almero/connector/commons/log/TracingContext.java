package almero.connector.commons.log;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * The calling thread's tracing context, made on first use with a random trace id.
 */
public final class TracingContext {
    private static final ThreadLocal<TracingContext> CURRENT =
            ThreadLocal.withInitial(() -> new TracingContext(UUID.randomUUID().toString()));

    @NotNull
    private final String traceId;

    private TracingContext(@NotNull String traceId) {
        this.traceId = traceId;
    }

    @NotNull
    public static TracingContext current() {
        return CURRENT.get();
    }

    @NotNull
    public String getTraceId() {
        return traceId;
    }
}
