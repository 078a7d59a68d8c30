/*
 * STAND-IN: this server stands in for the video platform's servers (BuildConfig's BASE_URL_DEV and
 * BASE_URL_META, the meta host, media and licence hosts), which can't be had here. It runs on
 * loopback only; the SDK is pointed at it with the system property "aegis.server" (see README.md).
 * It keeps every request it received, so a run can read back what the SDK sent.
 */
package com.ralronia.aegis.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class StandInServer implements AutoCloseable {

    /** One request as the server received it. */
    public static final class Received {
        public final String method;
        public final String path;
        public final Map<String, List<String>> headers;
        public final String body;

        Received(String method, String path, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) return e.getValue().get(0);
            }
            return null;
        }

        @Override
        public String toString() {
            return method + " " + path;
        }
    }

    /** Answers one request; the body has been read already. */
    public interface Route {
        void handle(HttpExchange exchange, Received request) throws IOException;
    }

    /** The analytics sessions created and updated. */
    public final SessionRoutes sessions = new SessionRoutes();
    /** The crash-log and usage uploads taken. */
    public final UploadRoutes uploads = new UploadRoutes();

    private final HttpServer server;
    private final List<Received> received = new CopyOnWriteArrayList<>();

    /** Path prefixes answered 503, as by a server that is down; their requests are still recorded. */
    public final Set<String> refusing = ConcurrentHashMap.newKeySet();

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        // each route's path prefix, then its handler
        route(SessionRoutes.PATH, sessions);
        route("/api/crashlogs", uploads);
        route("/api/usage", uploads);
        PlaybackRoutes.register(this, MetaRoutes.register(this));
        LicenseRoutes.register(this);
    }

    /** Serves the paths under {@code prefix} with {@code route}. */
    public void route(String prefix, Route route) {
        server.createContext(prefix, recording(route));
    }

    private HttpHandler recording(Route route) {
        return exchange -> {
            try {
                byte[] body = exchange.getRequestBody().readAllBytes();
                Received r = new Received(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                        Map.copyOf(exchange.getRequestHeaders()), new String(body, StandardCharsets.UTF_8));
                received.add(r);
                if (refusing.stream().anyMatch(r.path::startsWith)) {
                    send(exchange, 503, "{\"message\":\"unavailable\"}");
                    return;
                }
                route.handle(exchange, r);
            } catch (RuntimeException | IOException e) {
                send(exchange, 500, "{\"message\":\"" + e + "\"}");
            } finally {
                exchange.close();
            }
        };
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    /** The base URL to set as the "aegis.server" property, e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every request received so far, oldest first. */
    public List<Received> received() {
        return new ArrayList<>(received);
    }

    /** The requests received under a path prefix, oldest first. */
    public List<Received> received(String method, String pathPrefix) {
        List<Received> out = new ArrayList<>();
        for (Received r : received) {
            if (r.method.equals(method) && r.path.startsWith(pathPrefix)) out.add(r);
        }
        return out;
    }

    public static void send(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs the stand-in on the given port (default 8089) until the process is stopped. */
    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089).start();
        System.out.println("stand-in server at " + server.url());
    }
}
