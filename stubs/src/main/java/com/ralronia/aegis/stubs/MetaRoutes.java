/*
 * STAND-IN: the video platform's meta API (/api/meta/o/<videoId>[/player/<playerId>] and
 * /api/meta/<videoId>) and its media host (/media/<videoId>/<file>). Each video is a folder of
 * media files under stubs/media/<videoId>/ (a DASH manifest.mpd with its segments, *.vtt captions,
 * *.jpg posters); its meta is computed from those files in the format core.meta.MetaParser reads.
 * A manifest with Widevine ContentProtection makes a protected video: its meta names the stand-in's
 * licence server (LicenseRoutes) and enforces hardware key attestation.
 * An unknown id answers 404; the ids "fail-<status>" (e.g. fail-503) answer that HTTP status, so a
 * run can see how the SDK takes a failing server.
 */
package com.ralronia.aegis.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

final class MetaRoutes {

    private static final Pattern META = Pattern.compile("/api/meta/(?:o/)?([^/?]+)(?:/player/([^/?]+))?/?(?:\\?.*)?");
    private static final Pattern MEDIA = Pattern.compile("/media/([^/?]+)/([^/?]+)(?:\\?.*)?");
    private static final Pattern FAIL = Pattern.compile("fail-(\\d{3})");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    /** The folder of the video folders: the property aegis.stubs.media, or stubs/media. */
    private final File root;

    private MetaRoutes(File root) {
        this.root = root;
    }

    static MetaRoutes register(StandInServer server) {
        String dir = System.getProperty("aegis.stubs.media");
        File root = dir != null ? new File(dir) : new File("stubs/media");
        // tests run in aegis/
        if (dir == null && !root.isDirectory()) root = new File("../stubs/media");
        MetaRoutes routes = new MetaRoutes(root);
        server.route("/api/meta/", routes::meta);
        server.route("/media/", routes::media);
        return routes;
    }

    private File video(String videoId) {
        File folder = new File(root, videoId);
        return new File(folder, "manifest.mpd").isFile() ? folder : null;
    }

    void meta(HttpExchange exchange, StandInServer.Received request) throws IOException {
        Matcher m = META.matcher(request.path);
        Matcher fail = m.matches() ? FAIL.matcher(m.group(1)) : null;
        if (fail != null && fail.matches()) {
            StandInServer.send(exchange, Integer.parseInt(fail.group(1)), "{\"message\":\"stand-in failure\"}");
            return;
        }
        File folder = m.matches() ? video(m.group(1)) : null;
        if (folder == null) {
            StandInServer.send(exchange, 404, "{}");
            return;
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/media/" + folder.getName() + "/";
        StringBuilder meta = new StringBuilder("{\"id\":").append(quote(folder.getName()));
        try {
            Document mpd = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(folder, "manifest.mpd"));
            NodeList title = mpd.getElementsByTagName("Title");
            if (title.getLength() > 0) meta.append(",\"title\":").append(quote(title.item(0).getTextContent()));
            meta.append(",\"capabilities\":[\"dash\"],\"dash\":{\"manifest\":").append(quote(base + "manifest.mpd"));
            if (widevine(mpd)) {
                meta.append(",\"licenseServer\":").append(quote("http://" + exchange.getRequestHeaders().getFirst("Host")
                        + LicenseRoutes.PATH + "/wv")).append(",\"enforceHardwareAttestation\":true");
            }
            meta.append("}");
            meta.append(",\"trackGroups\":[");
            NodeList sets = mpd.getElementsByTagName("AdaptationSet");
            for (int s = 0; s < sets.getLength(); s++) {
                Element set = (Element) sets.item(s);
                NodeList reps = set.getElementsByTagName("Representation");
                String type = set.getAttribute("contentType");
                if (type.isEmpty()) type = ((Element) reps.item(0)).getAttribute("mimeType").replaceAll("/.*", "");
                meta.append(s > 0 ? "," : "").append("{\"type\":").append(quote(type));
                if (!set.getAttribute("lang").isEmpty()) meta.append(",\"language\":").append(quote(set.getAttribute("lang")));
                meta.append(",\"tracks\":[");
                for (int r = 0; r < reps.getLength(); r++) {
                    Element rep = (Element) reps.item(r);
                    meta.append(r > 0 ? "," : "").append("{\"bitrate\":").append(rep.getAttribute("bandwidth"));
                    if (!rep.getAttribute("width").isEmpty()) {
                        meta.append(",\"width\":").append(rep.getAttribute("width"))
                                .append(",\"height\":").append(rep.getAttribute("height"));
                    }
                    meta.append("}");
                }
                meta.append("]}");
            }
            meta.append("]");
        } catch (Exception e) {
            throw new IOException("unreadable manifest of " + folder, e);
        }
        String[] files = folder.list();
        Arrays.sort(files);
        meta.append(",\"captions\":[");
        String sep = "";
        for (String name : files) {
            if (!name.endsWith(".vtt")) continue;
            // captions-<lang>.vtt
            String lang = name.substring(name.lastIndexOf('-') + 1, name.length() - 4);
            meta.append(sep).append("{\"url\":").append(quote(base + name)).append(",\"lang\":").append(quote(lang))
                    .append(",\"label\":").append(quote(Locale.forLanguageTag(lang).getDisplayLanguage(Locale.ENGLISH)))
                    .append(",\"default\":").append(sep.isEmpty()).append(",\"name\":").append(quote(name)).append("}");
            sep = ",";
        }
        meta.append("],\"posters\":[");
        sep = "";
        for (String name : files) {
            if (!name.endsWith(".jpg")) continue;
            meta.append(sep).append("{\"url\":").append(quote(base + name)).append("}");
            sep = ",";
        }
        meta.append("]");
        if (m.group(2) != null) {
            meta.append(",\"player\":{\"id\":").append(quote(m.group(2)));
            // a custom player's settings: the members of players/<playerId>.json, when there is one
            File player = new File(root, "players/" + m.group(2) + ".json");
            String settings = player.isFile() ? new String(Files.readAllBytes(player.toPath())).trim() : "{}";
            settings = settings.substring(1, settings.length() - 1).trim();
            meta.append(settings.isEmpty() ? "" : "," + settings).append("}");
        }
        StandInServer.send(exchange, 200, meta.append("}").toString());
    }

    /** Whether the manifest carries Widevine protection (a ContentProtection of the Widevine scheme). */
    private static boolean widevine(Document mpd) {
        NodeList protections = mpd.getElementsByTagName("ContentProtection");
        for (int i = 0; i < protections.getLength(); i++) {
            String scheme = ((Element) protections.item(i)).getAttribute("schemeIdUri");
            if (scheme.equalsIgnoreCase("urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")) return true;
        }
        return false;
    }

    /** Serves a file of a video folder, or the byte range a Range header asks for. */
    private void media(HttpExchange exchange, StandInServer.Received request) throws IOException {
        Matcher m = MEDIA.matcher(request.path);
        File folder = m.matches() ? video(m.group(1)) : null;
        File file = folder != null ? new File(folder, m.group(2)) : null;
        if (file == null || !file.isFile() || m.group(2).startsWith(".")) {
            StandInServer.send(exchange, 404, "{}");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String name = file.getName();
        String type = name.endsWith(".mpd") ? "application/dash+xml" : name.endsWith(".vtt") ? "text/vtt"
                : name.endsWith(".jpg") ? "image/jpeg" : "video/mp4";
        Matcher range = RANGE.matcher(String.valueOf(request.header("Range")));
        if (range.matches()) {
            int from = Integer.parseInt(range.group(1));
            int to = range.group(2).isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(range.group(2)), bytes.length - 1);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
            StandInServer.send(exchange, 206, type, Arrays.copyOfRange(bytes, from, to + 1));
            return;
        }
        StandInServer.send(exchange, 200, type, bytes);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
