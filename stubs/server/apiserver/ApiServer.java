/*
 * Stand-in for the app's API server, which can't be had here. It listens on loopback at the port
 * of the app's api_url string resource and answers GET /upcoming, /past, /history and /stats with
 * {"content": [...]}, the items read at each request from upcoming.json, past.json, history.json or
 * stats.json in the data folder given at its start. A list with no file answers 404.
 *
 * Alone: java stubs/server/apiserver/ApiServer.java stubs/data
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class ApiServer {
    public static final int PORT = 18089;
    private static final List<String> LISTS = Arrays.asList("upcoming", "past", "history", "stats");

    private final HttpServer server;

    public ApiServer(final Path dataFolder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            String list = exchange.getRequestURI().getPath().substring(1);
            Path file = dataFolder.resolve(list + ".json");
            int status = 404;
            String body = "{\"error\": \"no such list\"}";
            if (LISTS.contains(list) && Files.isRegularFile(file)) {
                status = 200;
                body = "{\"content\": " + new String(Files.readAllBytes(file), StandardCharsets.UTF_8) + "}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new ApiServer(Paths.get(args.length > 0 ? args[0] : "stubs/data"));
        System.out.println("API stand-in on http://127.0.0.1:" + PORT + "/ serving " + (args.length > 0 ? args[0] : "stubs/data"));
    }
}
