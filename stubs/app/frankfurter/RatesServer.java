// Stand-in for the Frankfurter exchange-rate API (no outside host is reachable here): a small HTTP
// server on loopback that answers GET /<yyyy-mm-dd> in Frankfurter's JSON, from the rates (units
// per euro) it is given, and 404 for any other path.
package app.frankfurter;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class RatesServer implements AutoCloseable {
    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    public RatesServer(Map<String, String> rates) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String date = exchange.getRequestURI().getPath().substring(1);
            int status = 404;
            String body = "{\"message\":\"not found\"}";
            if ("GET".equals(exchange.getRequestMethod()) && date.matches("\\d{4}-\\d{2}-\\d{2}")) {
                StringBuilder json = new StringBuilder("{\"amount\":1.0,\"base\":\"EUR\",\"date\":\"" + date + "\",\"rates\":{");
                rates.forEach((currency, rate) -> json.append('"').append(currency).append("\":").append(rate).append(','));
                json.setLength(json.length() - (rates.isEmpty() ? 0 : 1));
                body = json.append("}}").toString();
                status = 200;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /** The address to give AdMobPlugin's exchange.rates.url setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int requestCount() {
        return requests.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
