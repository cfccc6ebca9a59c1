/*
 * Runs the wrapped supplier at most once: the first get() stores its result and later calls return
 * that value. get() is synchronized, so threads racing on the first call still trigger only one
 * supplier run.
 */
package almero.connector.commons.util;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Computes its value on the first get() and keeps it.
 */
public final class Lazy<T> implements Supplier<T> {
    @NotNull
    private final Supplier<T> supplier;
    /**
     * Kept apart from value so that a null result is cached too.
     */
    private boolean computed;
    private T value;

    private Lazy(@NotNull Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> Lazy<T> of(@NotNull Supplier<T> supplier) {
        return new Lazy<>(supplier);
    }

    @Override
    public synchronized T get() {
        if (!computed) {
            value = supplier.get();
            computed = true;
        }
        return value;
    }
}
