/*
 * STAND-IN for the platform's upload API (BuildConfig.BASE_URL_DEV + "/api/crashlogs" for crash
 * logs, + "/api/usage" for API usage counts): takes a posted JSON body and keeps it by path.
 */
package com.ralronia.aegis.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UploadRoutes implements StandInServer.Route {

    /** The bodies taken, by path, oldest first. */
    public final Map<String, List<String>> uploads = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange, StandInServer.Received request) throws IOException {
        if (request.method.equals("POST") && request.body.startsWith("{")) {
            uploads.computeIfAbsent(request.path, p -> new CopyOnWriteArrayList<>()).add(request.body);
            StandInServer.send(exchange, 200, "{}");
        } else {
            StandInServer.send(exchange, 400, "{\"message\":\"bad request\"}");
        }
    }

    /** The bodies taken under {@code path}. */
    public List<String> taken(String path) {
        return uploads.getOrDefault(path, List.of());
    }
}
