// Stand-in for the provider-address page, not the real one: an HTTP server on loopback giving the
// JSON that FetchProviderIpTask reads, naming the switch IP it was started with (none for null).
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public final class ProviderPage {
    public final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    public ProviderPage(int port, String switchIp) throws IOException {
        String json = "{\"data\":[{\"message\":\"ANDROID Plus\\n10.0.0.9\"},{\"message\":\"News\"}" +
                (switchIp == null ? "" : ",{\"message\":\"ANDROID Lite\\n" + switchIp + "\"}") + "]}";
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
