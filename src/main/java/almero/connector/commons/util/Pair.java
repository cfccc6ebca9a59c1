/*
 * Immutable key and value holder made through of(). Either part may be null, and equality is
 * object identity since equals is not overridden.
 */
package almero.connector.commons.util;

public final class Pair<K, V> {
    private final K key;
    private final V value;

    private Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public static <K, V> Pair<K, V> of(K key, V value) {
        return new Pair<>(key, value);
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
