/*
 * Holds one cached response behind a soft reference, with a fixed expiry time and a last-access
 * time that the caching client uses to choose entries for eviction.
 */
package almero.connector.commons.http.feign.cache;

import java.lang.ref.SoftReference;
import java.util.concurrent.atomic.AtomicLong;

public class CacheEntry {
    private final SoftReference<CacheValue> ref;
    private final long expiresAt;
    private final AtomicLong lastAccessed;

    public CacheEntry(SoftReference<CacheValue> ref, long expiresAt) {
        this.ref = ref;
        this.expiresAt = expiresAt;
        this.lastAccessed = new AtomicLong(System.currentTimeMillis());
    }

    public void touch() {
        lastAccessed.set(System.currentTimeMillis());
    }

    public long lastAccessedAt() {
        return lastAccessed.get();
    }

    public SoftReference<CacheValue> ref() {
        return ref;
    }

    public boolean isExpired() {
        // Expiry is strict: an entry is still valid at exactly expiresAt.
        return System.currentTimeMillis() > expiresAt;
    }

    public boolean isEvicted() {
        return ref.get() == null;
    }
}
