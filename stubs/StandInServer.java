/*
 * Stand-in for the app's servers (video.example and media.example), which can't be had here. A
 * small plain-Java HTTP server for this machine that serves only what the app calls:
 *   POST /api/clip/up?token=T   stores the body as DIR/clips/T.mp4, answers {"ok":true,"size":N}
 *                               (an empty body gets 400 "empty")
 *   POST /api/clientlog         appends the body as a line to DIR/clientlog.txt
 *   GET  /account/api/app       answers with the update JSON the user put in DIR/update.json
 *                               (404 when there is none)
 *   GET  anything else          the file under DIR/www (index.html for /), else 404
 * Start: java stubs/StandInServer.java PORT DIR, then run the app with -Dzzp.server=http://127.0.0.1:PORT.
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
                String token = param(query, "token");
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

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return java.net.URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("stand-in server on http://127.0.0.1:" + server.port() + " serving " + args[1]);
    }
}
