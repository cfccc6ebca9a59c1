package almero.connector;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * The connector's key/value settings.
 */
public class ConnectionConfiguration {

    @NotNull
    private final Map<String, String> values;

    public ConnectionConfiguration(@NotNull Map<String, String> values) {
        this.values = values;
    }

    /**
     * An empty string is present; only an absent key gives an empty Optional.
     */
    public Optional<String> getStringOptional(String key) {
        return Optional.ofNullable(values.get(key));
    }

    public Optional<Long> getLongOptional(String key) {
        return getStringOptional(key).map(Long::parseLong);
    }

    /**
     * The value split on commas, trimmed, with empty parts dropped; an empty list when absent.
     */
    public List<String> getList(String key) {
        return getStringOptional(key)
                .map(value -> Arrays.stream(value.split(","))
                        .map(String::trim)
                        .filter(s -> !s.isEmpty())
                        .collect(Collectors.toList()))
                .orElse(List.of());
    }
}
