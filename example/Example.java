/*
 * Fetches one JSON list twice from the same endpoint, first with a RestClient and then through a
 * Feign proxy of ItemsApi, and prints each result.
 */
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import almero.connector.ConnectionConfiguration;
import almero.connector.commons.http.client.RestClient;
import almero.connector.commons.http.feign.FeignApiBuilder;
import almero.connector.commons.log.TracingContext;

/**
 * GETs the JSON document at PATH under BASE_URL with a RestClient and with a Feign API, and
 * prints both: java -cp "target/classes:$(cat target/classpath.txt)" example/Example.java BASE_URL PATH
 */
public class Example {

    public interface ItemsApi {
        @GET
        @Path("/{path}")
        List<Map<String, Object>> get(@PathParam("path") String path);
    }

    public static void main(String[] args) throws Exception {
        // The map holds only connection.url, taken from args[0]; both clients are built from this
        // one configuration.
        ConnectionConfiguration configuration = new ConnectionConfiguration(Map.of("connection.url", args[0]));

        // try-with-resources closes the RestClient before the Feign API is built.
        try (RestClient client = RestClient.builder(TracingContext.current(), "example").configuration(configuration).build()) {
            // The anonymous TypeReference subclass keeps the generic List<Map<String, Object>>
            // type, which a Class literal would lose.
            List<Map<String, Object>> items = client.get(TracingContext.current(), args[1],
                    new TypeReference<List<Map<String, Object>>>() { });
            System.out.println("RestClient: " + items);
        }

        FeignApiBuilder.CloseableApi<ItemsApi> api = FeignApiBuilder.create(ItemsApi.class, configuration)
                .buildWithClosableHttpClient();
        // args[1] fills the {path} template of ItemsApi.get.
        System.out.println("Feign API:  " + api.getApi().get(args[1]));
        api.close();
    }
}
