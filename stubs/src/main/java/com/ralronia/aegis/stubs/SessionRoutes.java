/*
 * STAND-IN for the platform's analytics-session API (BuildConfig.BASE_URL_DEV + "/api/sessions"):
 * a PUT creates a session and answers its new id, a PATCH under that id adds an update to it.
 */
package com.ralronia.aegis.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SessionRoutes implements StandInServer.Route {

    public static final String PATH = "/api/sessions";

    /** Each session's id, and what it was created with followed by its updates, oldest first. */
    public final Map<String, List<String>> sessions = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange, StandInServer.Received request) throws IOException {
        String id = request.path.length() > PATH.length() + 1 ? request.path.substring(PATH.length() + 1) : "";
        if (request.method.equals("PUT") && id.isEmpty() && request.body.startsWith("{")) {
            id = UUID.randomUUID().toString().replace("-", "");
            sessions.put(id, new CopyOnWriteArrayList<>(List.of(request.body)));
            StandInServer.send(exchange, 200, "{\"session\":\"" + id + "\"}");
        } else if (request.method.equals("PATCH") && sessions.containsKey(id) && request.body.startsWith("{")) {
            sessions.get(id).add(request.body);
            StandInServer.send(exchange, 200, "{}");
        } else {
            StandInServer.send(exchange, sessions.containsKey(id) || id.isEmpty() ? 400 : 404, "{\"message\":\"bad request\"}");
        }
    }
}
