/*
 * Checks CacheCapability through Feign against the mock server. Only 200 GET responses without
 * no-store or no-cache Cache-Control and without Set-Cookie are cached, keyed by URL and
 * Accept-Language. The second test checks TTL expiry and least-recently-used eviction. The total
 * request count on the server shows how many calls were served from the cache.
 */
package almero.connector.commons.http.feign.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import feign.Feign;
import feign.jackson.JacksonDecoder;
import feign.jaxrs.JAXRSContract;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import mockwebserver3.MockResponse;
import org.junit.jupiter.api.Test;

import almero.connector.commons.http.ServerTest;
import almero.connector.commons.http.feign.FeignApiBuilder;

class CacheCapabilityTest extends ServerTest {

    public interface Api {
        @GET
        @Path("/{name}")
        String get(@PathParam("name") String name, @HeaderParam("Accept-Language") String language);

        @POST
        @Path("/{name}")
        String post(@PathParam("name") String name);
    }

    /**
     * The two bodies differ by a trailing 0 or 1, so a cached repeat would return the "0" body
     * twice.
     */
    private void enqueueTwice(int code, String header, String value) {
        for (int i = 0; i < 2; i++) {
            server.enqueue(new MockResponse.Builder().code(code).addHeader("Content-Type", "application/json")
                    .addHeader(header, value).body("\"" + value + i + "\"").build());
        }
    }

    @Test
    void cachesOnlyPlainOkGetResponsesPerUrlAndLanguage() {
        Api api = FeignApiBuilder.create(Api.class, config()).withCacheCapability().build();
        enqueueJson("\"a\"");
        enqueueJson("\"a-fr\"");
        assertEquals("a", api.get("a", null));
        // The repeat call is served from the cache, and the "fr" call is cached under a separate
        // key.
        assertEquals("a", api.get("a", null));
        assertEquals("a-fr", api.get("a", "fr"));
        assertEquals("a-fr", api.get("a", "fr"));
        enqueueTwice(200, "X-Post", "p");
        enqueueTwice(203, "X-Status", "s");
        enqueueTwice(200, "Cache-Control", "no-store");
        enqueueTwice(200, "Cache-Control", "private, No-Cache");
        enqueueTwice(200, "Set-Cookie", "id=1");
        assertEquals("p0", api.post("p"));
        assertEquals("p1", api.post("p"));
        // The first letters s, n, p and i give four distinct paths, so no entry hits another. Each
        // pair returns 0 then 1, so none was cached.
        for (String name : new String[] {"s", "no-store", "private, No-Cache", "id=1"}) {
            assertEquals(name + "0", api.get(name.substring(0, 1), null));
            assertEquals(name + "1", api.get(name.substring(0, 1), null));
        }
        // There are 2 cached GETs, 2 POSTs and 8 uncached GETs, making 12 requests.
        assertEquals(12, server.getRequestCount());
    }

    @Test
    void expiresAfterTtlAndEvictsLeastRecentlyUsed() throws Exception {
        // In this test, 300 acts as the entry lifetime in milliseconds and 2 as the capacity.
        Api api = Feign.builder().addCapability(new CacheCapability(300, 2))
                .contract(new JAXRSContract()).decoder(new JacksonDecoder()).target(Api.class, url("/api"));
        for (String body : new String[] {"a", "b", "c", "b2", "b3"}) {
            enqueueJson("\"" + body + "\"");
        }
        // Calling a again after b makes b the least recently used, so c evicts b, leaving a and c.
        for (String name : new String[] {"a", "b", "a", "c"}) {
            api.get(name, null);
            Thread.sleep(5);
        }
        // b is fetched again as b2 and evicts a, the least recent. c is still cached.
        assertEquals("b2", api.get("b", null));
        assertEquals("c", api.get("c", null));
        Thread.sleep(350);
        // After the TTL passes, b is fetched again as b3, making five requests in total.
        assertEquals("b3", api.get("b", null));
        assertEquals(5, server.getRequestCount());
    }
}
