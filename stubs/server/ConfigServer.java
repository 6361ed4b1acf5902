// Stand-in for the app's remote configuration server (R.string.cabundAprendi): serves the files of
// a folder on this machine at http://127.0.0.1:8077/ (the splash POSTs its form to
// <base>biblia.en.audio.json; the ad area loads <base>a/biblia.en.audio.banner.html).
// Run: java -cp target/classes server.ConfigServer [folder]   (default stubs/server/www)
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ConfigServer {
    public static final int PORT = 8077;
    public static final String DEFAULT_FOLDER = "stubs/server/www";

    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? args[0] : DEFAULT_FOLDER);
        System.out.println("Serving " + Paths.get(args.length > 0 ? args[0] : DEFAULT_FOLDER).toAbsolutePath()
                + " at http://127.0.0.1:" + PORT + "/");
    }

    public static synchronized void start(String folder) throws IOException {
        if (server != null)
            return;
        final Path root = Paths.get(folder).toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(root, exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void serve(Path root, HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        // the POSTed form (the splash's "request" field) is read and not used
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
        int status;
        byte[] body;
        Path file = root.resolve(exchange.getRequestURI().getPath().replaceFirst("^/+", "")).normalize();
        if (Files.isRegularFile(file)) {
            status = 200;
            body = Files.readAllBytes(file);
            String name = file.getFileName().toString();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json; charset=utf-8"
                    : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream");
        } else {
            status = 404;
            body = "Not found\n".getBytes("UTF-8");
        }
        System.out.println(method + " " + exchange.getRequestURI() + " " + status);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
