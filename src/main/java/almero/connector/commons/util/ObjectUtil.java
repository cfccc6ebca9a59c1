/*
 * Returns value when it is not null, otherwise defaultValue, which may itself be null.
 */
package almero.connector.commons.util;

import org.jetbrains.annotations.Nullable;

public final class ObjectUtil {

    private ObjectUtil() {
    }

    public static <T> T defaultTo(@Nullable T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }
}
