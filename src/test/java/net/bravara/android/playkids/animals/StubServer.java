package net.bravara.android.playkids.animals;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's download server: serves the files of stubs/server on this machine at the
 * port PurchasesManager's download URL names, and keeps each request it was sent.
 */
public class StubServer {

    /** The port of the app's default download URL; -Dstub.port moves it, for runs side by side. */
    public static final int PORT = Integer.getInteger("stub.port", 8765);

    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public StubServer(Path root) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                String type = Files.probeContentType(file);
                exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    /** Starts a server over stubs/server of this checkout. */
    public static StubServer start() throws IOException {
        return new StubServer(Paths.get("stubs/server").toAbsolutePath());
    }

    public void stop() {
        server.stop(0);
    }
}
