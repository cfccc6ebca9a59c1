/*
 * Adds an in-memory response cache as a Feign capability: enrich wraps a client in a
 * CachingFeignClient with the configured time-to-live and size limit. Only GET calls use the
 * cache. A 200 response without Set-Cookie, and without no-store or no-cache in Cache-Control, is
 * buffered, stored under its URL plus any Accept-Language header, and replayed as a new Response
 * until it expires. Values sit behind soft references that the garbage collector may clear, and
 * cleared entries are purged on the next GET. When the size limit is exceeded, the least recently
 * used entries are dropped.
 */
package almero.connector.commons.http.feign.cache;

import feign.Capability;
import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheCapability implements Capability {

    private static final Logger log = LoggerFactory.getLogger(CacheCapability.class);

    private static final int DEFAULT_MAX_SIZE = 500;
    /**
     * By default an entry lives 60 seconds from when it is stored, and at most 500 entries remain
     * after each insert.
     */
    private static final long DEFAULT_TTL_MS = 60_000L;

    private final long ttlMs;
    private final int maxSize;

    public CacheCapability() {
        this(DEFAULT_TTL_MS, DEFAULT_MAX_SIZE);
    }

    public CacheCapability(long ttlMs, int maxSize) {
        this.ttlMs = ttlMs;
        this.maxSize = maxSize;
    }

    @Override
    public Client enrich(Client client) {
        // Each enriched client gets its own cache map, so clients do not share entries.
        return new CachingFeignClient(client, ttlMs, maxSize);
    }

    static class CachingFeignClient implements Client {

        private static final Set<String> NON_CACHEABLE_DIRECTIVES = Set.of("no-store", "no-cache");
        private static final Set<Integer> CACHEABLE_STATUS_CODES = Set.of(200);

        private final Client delegate;
        private final long ttlMs;
        private final int maxSize;
        /**
         * The collector enqueues a soft reference here once it clears the value, which lets
         * purgeGhostKeys find the map entry that held it.
         */
        private final ReferenceQueue<CacheValue> refQueue = new ReferenceQueue<>();
        private final ConcurrentHashMap<String, CacheEntry> cache = new ConcurrentHashMap<>();

        CachingFeignClient(Client delegate, long ttlMs, int maxSize) {
            this.delegate = delegate;
            this.ttlMs = ttlMs;
            this.maxSize = maxSize;
        }

        @Override
        public Response execute(Request request, Request.Options options) throws IOException {
            if (!Request.HttpMethod.GET.equals(request.httpMethod()))
                return delegate.execute(request, options);
            // Runs on every GET before the lookup, so entries whose values were collected do not
            // stay in the map.
            purgeGhostKeys();

            String cacheKey = buildCacheKey(request);
            CacheEntry existing = cache.get(cacheKey);
            // The value is taken once, since the collector may clear it after isValid.
            CacheValue cached = isValid(existing) ? existing.ref().get() : null;
            if (cached != null) {
                // Only the access time moves; the expiry stays fixed from when the entry was
                // stored, so a hit does not extend its life.
                existing.touch();
                log.debug("Using Cache for {} {}", request.requestTemplate(), request.url());

                return replayResponse(cached, request);
            }
            Response response = delegate.execute(request, options);
            // A response that fails isCacheable is returned untouched, with its body stream
            // unread.
            if (!isCacheable(response)) return response;

            // buffer content in memory and close allowing to resend content.
            try (response) {
                byte[] bodyBytes = response.body().asInputStream().readAllBytes();

                CacheValue value = new CacheValue(bodyBytes, response);

                CacheEntry entry = new CacheEntry(
                    new SoftReference<>(value, refQueue),
                    System.currentTimeMillis() + ttlMs
                );

                cache.put(cacheKey, entry);
                evictIfOverMaxSize();

                // The original body stream is spent, so even the first caller gets a replayed copy
                // built on the buffered bytes.
                return replayResponse(value, request);
            }
        }

        private boolean isValid(CacheEntry entry) {
            return entry != null && !entry.isExpired() && !entry.isEvicted();
        }

        private String buildCacheKey(Request request) {
            // Include Accept-Language in the key if present
            String lang = "";
            if (request.headers().containsKey("Accept-Language")) {
                // The header's value collection is appended in its string form, so the same URL
                // with different languages gets separate entries.
                lang = "|" + request.headers().get("Accept-Language");
            }
            return request.url() + lang;
        }

        private boolean isCacheable(Response response) {
            if (!CACHEABLE_STATUS_CODES.contains(response.status())) return false;
            if (response.headers().containsKey("Set-Cookie")) return false;
            if (response.headers().containsKey("Cache-Control")) {
                // The whole value collection is lowercased and searched as one string, so a
                // blocking directive in any value prevents caching.
                String cc = response.headers().get("Cache-Control").toString().toLowerCase();
                for (String directive : NON_CACHEABLE_DIRECTIVES) {
                    if (cc.contains(directive)) return false;
                }
            }
            return true;
        }

        private Response replayResponse(CacheValue value, Request request) {
            return Response.builder()
                .status(value.getResponse().status())
                .headers(value.getResponse().headers())
                .request(request)
                .body(value.getBodyBytes())
                .build();
        }

        private void purgeGhostKeys() {
            Reference<?> dead;
            while ((dead = refQueue.poll()) != null) {
                for (Map.Entry<String, CacheEntry> entry : cache.entrySet()) {
                    if (entry.getValue().ref() == dead) {
                        // The two-argument remove deletes only if the key still maps to this
                        // entry, so a newer entry under the same key survives.
                        cache.remove(entry.getKey(), entry.getValue());
                        break;
                    }
                }
            }
        }

        private void evictIfOverMaxSize() {
            // Example: with maxSize 500 and 503 entries, the three entries with the oldest access
            // times are removed.
            int overflow = cache.size() - maxSize;
            if (overflow <= 0) return;
            cache.entrySet().stream()
                .sorted(Comparator.comparingLong(e -> e.getValue().lastAccessedAt()))
                .limit(overflow)
                .map(Map.Entry::getKey)
                .forEach(cache::remove);
        }
    }
}
