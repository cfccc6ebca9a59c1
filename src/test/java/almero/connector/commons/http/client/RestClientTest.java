package almero.connector.commons.http.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import almero.connector.commons.http.ServerTest;
import almero.connector.commons.log.TracingContext;

class RestClientTest extends ServerTest {

    public static class Item {
        public int id;
        public String name;
    }

    @Test
    void getsJsonDocumentIntoClass() throws Exception {
        enqueueJson("{\"id\": 7, \"name\": \"apple\", \"extra\": true}");
        try (RestClient client = clientBuilder().build()) {
            Item item = client.get(TracingContext.current(), "items/7", Item.class);
            assertEquals(7, item.id);
            assertEquals("apple", item.name);
        }
        assertEquals("/api/items/7", take().getTarget());
    }
}
