/*
 * STAND-IN: the platform's playback authorisation. POST /api/videos/<videoId>/otp is what an app's
 * own server calls to let a viewer play a video: it answers a new OTP and the video's playbackInfo
 * ({"otp", "playbackInfo"}). The player's meta request, /api/meta/p/<init params> (the Base64 JSON
 * {"otp" or "token", "playbackInfo"} of PlaybackUtil.encodeInitParams), gets the video's meta only
 * with an OTP issued here for that video, and 403 otherwise.
 */
package com.ralronia.aegis.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PlaybackRoutes {

    private static final Pattern OTP = Pattern.compile("/api/videos/([^/?]+)/otp");
    private static final Pattern PLAY = Pattern.compile("/api/meta/p/([^/?]+)");
    private static final Pattern FIELD = Pattern.compile("\"(otp|playbackInfo|videoId)\"\\s*:\\s*\"([^\"]*)\"");

    /** Each issued OTP and the video it lets play. */
    private final Map<String, String> otps = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final MetaRoutes meta;

    private PlaybackRoutes(MetaRoutes meta) {
        this.meta = meta;
    }

    static void register(StandInServer server, MetaRoutes meta) {
        PlaybackRoutes routes = new PlaybackRoutes(meta);
        server.route("/api/videos/", routes::issue);
        server.route("/api/meta/p/", routes::play);
    }

    private void issue(HttpExchange exchange, StandInServer.Received request) throws IOException {
        Matcher m = OTP.matcher(request.path);
        if (!m.matches() || !request.method.equals("POST")) {
            StandInServer.send(exchange, 404, "{}");
            return;
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder otp = new StringBuilder();
        for (byte b : bytes) otp.append(String.format("%02x", b));
        otps.put(otp.toString(), m.group(1));
        String playbackInfo = Base64.getEncoder().encodeToString(
                ("{\"videoId\":\"" + m.group(1) + "\"}").getBytes(StandardCharsets.UTF_8));
        StandInServer.send(exchange, 200, "{\"otp\":\"" + otp + "\",\"playbackInfo\":\"" + playbackInfo + "\"}");
    }

    private void play(HttpExchange exchange, StandInServer.Received request) throws IOException {
        Matcher m = PLAY.matcher(request.path);
        String params = m.matches() ? decode(m.group(1), Base64.getUrlDecoder()) : "";
        String playbackInfo = field(params, "playbackInfo");
        String videoId = playbackInfo != null ? field(decode(playbackInfo, Base64.getDecoder()), "videoId") : null;
        String otp = field(params, "otp");
        if (videoId == null || otp == null || !videoId.equals(otps.get(otp))) {
            StandInServer.send(exchange, 403, "{}");
            return;
        }
        meta.meta(exchange, new StandInServer.Received(request.method, "/api/meta/" + videoId, request.headers, ""));
    }

    private static String decode(String base64, Base64.Decoder decoder) {
        try {
            return new String(decoder.decode(base64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static String field(String json, String name) {
        Matcher m = FIELD.matcher(json);
        while (m.find()) {
            if (m.group(1).equals(name)) return m.group(2).replace("\\/", "/");
        }
        return null;
    }
}
