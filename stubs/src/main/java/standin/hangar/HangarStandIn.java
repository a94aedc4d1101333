// Stand-in: a Hangar release server for the updater (host API stand-in for RunestoneCore; not the real service).
package standin.hangar;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves a latest release ({@code GET /api/v1/projects/<project>/latestrelease}, as {"version":"..."}) and the jar
 * of that version ({@code GET /api/v1/projects/<project>/versions/<version>/download}) for whatever project is asked
 * for, on a local port; any other path is 404. Every request path is recorded.
 */
public final class HangarStandIn implements AutoCloseable {
    private final HttpServer http;
    private final List<String> requests = new ArrayList<>();

    private HangarStandIn(HttpServer http) {
        this.http = http;
    }

    /** Starts on the given port (0: a free one) of 127.0.0.1. */
    public static HangarStandIn start(int port, String version, byte[] jar) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        HangarStandIn hangar = new HangarStandIn(http);
        String base = "/api/v1/projects/[^/]+";
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (hangar.requests) {
                hangar.requests.add(path);
            }
            if (path.matches(base + "/latestrelease")) {
                reply(exchange, 200, ("{\"version\":\"" + version + "\"}").getBytes(StandardCharsets.UTF_8));
            } else if (path.matches(base + "/versions/" + java.util.regex.Pattern.quote(version) + "/download")) {
                reply(exchange, 200, jar);
            } else {
                reply(exchange, 404, new byte[0]);
            }
        });
        http.start();
        return hangar;
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The address to set as updater.hangar_url. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() {
        http.stop(0);
    }

    /**
     * {@code java -cp host-standin.jar standin.hangar.HangarStandIn <port> <version> <jar file>}: serves until
     * killed and prints its address first.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: HangarStandIn <port|0> <version> <jar file>");
            System.exit(2);
        }
        HangarStandIn hangar = start(Integer.parseInt(args[0]), args[1], Files.readAllBytes(Path.of(args[2])));
        System.out.println(hangar.url());
        System.out.flush();
    }
}
