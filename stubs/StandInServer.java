/*
 * Stand-in for the app's servers (video.example, media.example): a small HTTP server for the
 * routes the app calls (see README). Start: java stubs/StandInServer.java PORT DIR.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public final class StandInServer {
    private final Path dir;
    private final HttpServer server;

    public StandInServer(int port, Path dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            if (path.equals("/api/clip/up") && exchange.getRequestMethod().equals("POST")) {
                String token = query == null ? null : query.replaceFirst("^(.*&)?token=([^&]*).*$|.*", "$2");
                if (token == null || !token.matches("[A-Za-z0-9_-]{1,64}")) {
                    answer(exchange, 400, "bad token");
                } else if (body.length == 0) {
                    answer(exchange, 400, "empty");
                } else {
                    Files.createDirectories(dir.resolve("clips"));
                    Files.write(dir.resolve("clips").resolve(token + ".mp4"), body);
                    answer(exchange, 200, "{\"ok\":true,\"size\":" + body.length + "}");
                }
            } else if (path.equals("/api/clientlog") && exchange.getRequestMethod().equals("POST")) {
                Files.createDirectories(dir);
                Files.write(dir.resolve("clientlog.txt"), (new String(body, StandardCharsets.UTF_8) + "\n")
                    .getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                answer(exchange, 200, "{\"ok\":true}");
            } else if (path.equals("/account/api/app")) {
                Path update = dir.resolve("update.json");
                answer(exchange, Files.exists(update) ? 200 : 404, Files.exists(update) ? Files.readString(update) : "no update");
            } else {
                Path www = dir.resolve("www").normalize();
                Path file = www.resolve(path.equals("/") ? "index.html" : path.substring(1)).normalize();
                if (file.startsWith(www) && Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(200, Files.size(file));
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file, out);
                    }
                } else {
                    answer(exchange, 404, "not found");
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        new StandInServer(Integer.parseInt(args[0]), Path.of(args[1]));
    }
}
