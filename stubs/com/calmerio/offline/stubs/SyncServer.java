/*
 * Stand-in for the sync server, which can't be reached here. It listens on loopback only, keeps
 * what the app uploads and answers the heartbeat from its own state: the devices it was told to
 * revoke, the web bundle and the APK it holds (and serves).
 */
package com.calmerio.offline.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class SyncServer {
    private final HttpServer server;
    private final String baseUrl;
    /** Upload path ("/api/apk/sync", "/api/apk/sync-deidentified") to the bodies received there. */
    private final Map<String, List<JSONObject>> uploads = new LinkedHashMap<>();
    private final Set<String> revokedDevices = new HashSet<>();
    private String webVersion;
    private byte[] webBundle;
    private String apkVersion;
    private byte[] apk;

    public SyncServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<JSONObject> received(String path) {
        return new ArrayList<>(uploads.getOrDefault(path, new ArrayList<>()));
    }

    public synchronized void revoke(String deviceId) {
        revokedDevices.add(deviceId);
    }

    public synchronized void offerWebBundle(String version, byte[] zip) {
        webVersion = version;
        webBundle = zip;
    }

    public synchronized void offerApk(String version, byte[] file) {
        apkVersion = version;
        apk = file;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.equals("/api/apk/sync") || path.equals("/api/apk/sync-deidentified")) {
                uploads.computeIfAbsent(path, p -> new ArrayList<>()).add(new JSONObject(body));
                send(exchange, 200, "application/json", new JSONObject().put("status", "ok"));
            } else if (path.equals("/api/apk/heartbeat")) {
                send(exchange, 200, "application/json", heartbeat(new JSONObject(body)));
            } else if (path.equals("/web_bundle.zip") && webBundle != null) {
                send(exchange, 200, "application/zip", webBundle);
            } else if (path.equals("/app.apk") && apk != null) {
                send(exchange, 200, "application/vnd.android.package-archive", apk);
            } else {
                send(exchange, 404, "application/json", new JSONObject().put("detail", "Not found"));
            }
        } catch (Exception e) {
            send(exchange, 400, "application/json", "{\"detail\":\"Bad request\"}");
        }
    }

    private JSONObject heartbeat(JSONObject request) throws Exception {
        JSONObject response = new JSONObject();
        if (revokedDevices.contains(request.optString("device_id"))) {
            return response.put("status", "revoked");
        }
        response.put("status", "active");
        if (webBundle != null) {
            response.put("web_version", webVersion);
            response.put("web_bundle_url", baseUrl + "/web_bundle.zip");
        }
        response.put("update_available", apk != null);
        if (apk != null) {
            response.put("apk_version", apkVersion);
            response.put("download_url", baseUrl + "/app.apk");
        }
        return response;
    }

    private void send(HttpExchange exchange, int code, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
