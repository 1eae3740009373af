/*
 * Runs a small HTTP/1.1 server on the loopback address that serves a single-page web app and
 * answers JSON API calls on the device. run() accepts connections and starts a thread for each
 * one. handleClient parses the request line, headers and body by hand, then sends /api/ paths to
 * handleApiRequest and all other paths to serveStaticFile. autoActivate trades a PIN for keys from
 * a remote service and stores them through KeystoreManager. initEngine then decrypts the
 * knowledge-graph assets and loads them into a Python module that answers diagnose, search and
 * test-result calls. Request threads share keystore, db, pyModule, the readiness flag, the session
 * tokens and the PIN failure counts, so these are volatile fields or concurrent collections;
 * handlers return JSON text that may start with an "HTTP/1.1 NNN" line, which sets the status
 * code.
 */
package com.calmerio.offline;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Embedded HTTP server — serves the web frontend and all API endpoints
 * on port 8080.
 *
 * Architecture:
 *   - Serves static files from the www_update directory or bundled assets (www/)
 *   - Handles /api/* requests locally, using the Chaquopy engine for diagnosis
 */
public class EmbeddedServer implements Runnable {

    private static final String TAG = "EmbeddedServer";
    /**
     * Null until initEngine or autoActivate creates it; volatile so request threads see the
     * instance set by whichever thread ran those methods.
     */
    private volatile KeystoreManager keystore;
    /**
     * Encrypted store opened with the database key; stays null until a key exists, and handlers
     * then fall back to empty lists, zero counts or an error detail.
     */
    private volatile EncryptedDbHelper db;
    /**
     * Bound on the loopback address; also written into the CORS Allow-Origin header, so browsers
     * accept these responses only for pages served from this same port.
     */
    public static final int PORT = 8080;
    /**
     * Base URL of the activation service, read once from a JVM system property with a built-in
     * default; autoActivate appends the activation path to it.
     */
    private static final String ACTIVATION_SERVER =
        System.getProperty("calmerio.activation_server", "https://activation.example");

    /**
     * Used for the asset manager, the app files directory, package info and the Python platform.
     */
    private final Context context;
    private final AssetManager assets;
    /**
     * Set to true only when the Python engine's status has no error; diagnose, rerun, search,
     * clinical support and test evaluation check it before calling pyModule.
     */
    private volatile boolean isEngineReady = false;

    /**
     * Bound in run and closed by stop from another thread; null until run binds it.
     */
    private ServerSocket serverSocket;
    /**
     * Starts true so the accept loop runs from the first call; stop clears it to end the loop.
     */
    private volatile boolean running = true;
    /**
     * The loaded Python module; initEngine sets it before it marks the engine ready.
     */
    private volatile PyObject pyModule;
    /** Tokens handed out by login and register; patient and encounter routes need one of them. */
    private final java.util.Set<String> sessions = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Wrong recovery PINs per username since the last successful reset. */
    private final java.util.Map<String, Integer> pinFailures = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Opens no socket, Python runtime or database; those wait for initEngine and run.
     */
    public EmbeddedServer(Context context) {
        this.context = context;
        this.assets = context.getAssets();
    }

    public boolean isEngineReady() { return isEngineReady; }

    /**
     * Initialize the diagnostic engine.
     */
    public void initEngine() {
        // Any failure in Python start-up, decryption or parsing lands in the catch at the end and
        // leaves isEngineReady false.
        try {
            // Python.start may run only once per process, so it is skipped when the interpreter is
            // already up; this lets initEngine run again after activation.
            if (!Python.isStarted()) {
                Python.start(new AndroidPlatform(context));
            }
            // A fresh KeystoreManager replaces any one made earlier by autoActivate.
            keystore = new KeystoreManager(context);

            // Initialize encrypted local database
            String dbKey = keystore.getDbKey();
            // Without a database key the database stays null, but the engine can still start if a
            // KG key exists.
            if (dbKey != null) {
                try {
                    // A link error is only logged, and the helper is still built right after.
                    System.loadLibrary("sqlcipher");
                } catch (UnsatisfiedLinkError e) {
                    Log.w(TAG, "SQLCipher native lib load: " + e.getMessage());
                }
                db = new EncryptedDbHelper(context, dbKey);
                Log.i(TAG, "Encrypted DB initialized");
            }

            String kgKey = keystore.getKgKey();
            // No KG key means the device has not been activated; returning here leaves
            // isEngineReady false, so engine routes answer that the engine is not ready.
            if (kgKey == null) {
                Log.i(TAG, "No KG key — app needs activation. Engine NOT started.");
                return;
            }

            // Decrypts packaged assets with the KG key; each file is decrypted only if its asset
            // is present.
            KgDecryptor kgDec = new KgDecryptor(context, kgKey);
            String kgJson = null;
            String clinicalJson = null;

            if (kgDec.assetExists("kg_data/calmerio_kg.json.enc")) {
                kgJson = kgDec.decrypt("kg_data/calmerio_kg.json.enc");
                Log.i(TAG, "KG decrypted from .enc file (" + kgJson.length() + " chars)");
            }

            // Clinical rules are optional; without them the engine is started from the graph
            // alone.
            if (kgDec.assetExists("kg_data/clinical_rules.json.enc")) {
                clinicalJson = kgDec.decrypt("kg_data/clinical_rules.json.enc");
                Log.i(TAG, "Clinical rules decrypted (" + clinicalJson.length() + " chars)");
            }

            // The graph is required; if its asset is missing there is nothing to start the engine
            // with.
            if (kgJson == null) {
                Log.e(TAG, "Cannot load KG — decryption failed.");
                return;
            }

            Python py = Python.getInstance();
            // The module's init function returns a JSON status string, which is parsed below.
            pyModule = py.getModule("calmerio_offline");

            String result;
            // Two call forms: the clinical rules as a second argument when they were decrypted, or
            // the graph only.
            if (clinicalJson != null) {
                result = pyModule.callAttr("init_engine_from_json", kgJson, clinicalJson).toString();
            } else {
                result = pyModule.callAttr("init_engine_from_json", kgJson).toString();
            }

            // Any status without an "error" key marks the engine ready; the node count is only
            // logged.
            JSONObject status = new JSONObject(result);
            if (!status.has("error")) {
                isEngineReady = true;
                Log.i(TAG, "Engine ready: " + status.getInt("nodes") + " nodes");
            } else {
                Log.e(TAG, "Engine error: " + status.getString("error"));
            }

        } catch (Exception e) {
            // Failures are logged only; callers learn the outcome through isEngineReady.
            Log.e(TAG, "Engine init failed", e);
        }
    }

    /**
     * Auto-activate with a PIN.
     * Calls /api/apk/activate on the activation server, stores keys, initializes DB.
     * Returns true if activation succeeded.
     */
    public boolean autoActivate(String pin) {
        // Any exception, whether network, JSON or a missing key, returns false, and the route
        // reports one generic failure message.
        try {
            // The keystore may not exist yet if initEngine has not run; the device id it gives is
            // sent to the activation service.
            if (keystore == null) keystore = new KeystoreManager(context);
            String deviceId = keystore.getDeviceId();

            // The payload holds the device id, the PIN, and the app and OS details sent with them.
            JSONObject payload = new JSONObject();
            payload.put("device_id", deviceId);
            payload.put("pin", pin);
            // getVersionName returns a fixed fallback string if package info cannot be read.
            payload.put("app_version", getVersionName());
            payload.put("device_model", android.os.Build.MODEL);
            payload.put("android_version", String.valueOf(android.os.Build.VERSION.SDK_INT));

            String activateUrl = ACTIVATION_SERVER + "/api/apk/activate";
            Log.i(TAG, "Activating at: " + activateUrl + " (device=" + deviceId + ")");

            java.net.URL url = new java.net.URL(activateUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setDoOutput(true);
            // 15-second connect and read limits stop a request thread from waiting forever on an
            // unreachable service.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);

            // try-with-resources closes the request stream, so the body is fully written before
            // the response code is read.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }

            // Responses outside 2xx carry their body on the error stream; it is read as well so
            // the failure text can be logged.
            int code = conn.getResponseCode();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream()));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) response.append(line);
            reader.close();

            // Only exactly 200 counts as success; a 201, for example, is read from the input
            // stream but still rejected here.
            if (code != 200) {
                Log.e(TAG, "Activation failed (HTTP " + code + "): " + response);
                return false;
            }

            // kg_key, db_key and license_id are required, and getString throws into the catch if
            // one is absent; the facility fields fall back to an empty id and the name "Clinic".
            JSONObject result = new JSONObject(response.toString());
            String kgKey = result.getString("kg_key");
            String dbKey = result.getString("db_key");
            String licenseId = result.getString("license_id");
            String facilityId = result.optString("facility_id", "");
            String facilityName = result.optString("facility_name", "Clinic");

            // Store activation keys
            keystore.storeActivation(kgKey, dbKey, licenseId, 0L);
            // Keys and registration are stored before the database is opened, so a later
            // initEngine can read them back; the empty doctor name and role are filled in when
            // handleRegister calls storeRegistration again.
            keystore.storeRegistration(facilityId, facilityName, "", "");

            Log.i(TAG, "✅ Activation successful! License: " + licenseId + ", Facility: " + facilityName);

            // Now init DB
            try {
                // The same native-load step as in initEngine; the engine is not started here,
                // because handleApiRequest calls initEngine after a true return.
                System.loadLibrary("sqlcipher");
            } catch (UnsatisfiedLinkError e) {
                Log.w(TAG, "SQLCipher native lib load: " + e.getMessage());
            }
            // Replaces any earlier helper, so requests after this point use the newly keyed
            // database.
            db = new EncryptedDbHelper(context, dbKey);

            return true;
        } catch (Exception e) {
            Log.e(TAG, "Auto-activation failed: " + e.getMessage());
            return false;
        }
    }

    /** Start the server (blocking — call from a background thread). */
    @Override
    public void run() {
        // Binding to the loopback address means only local clients can connect; 50 is the backlog
        // of pending connections.
        try {
            serverSocket = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
            Log.i(TAG, "Server listening on port " + PORT);
            while (running) {
                try {
                    Socket client = serverSocket.accept();
                    // Each accepted socket gets its own unpooled thread, so handlers run in
                    // parallel and rely on the volatile fields and concurrent collections for
                    // shared state.
                    new Thread(() -> handleClient(client)).start();
                } catch (IOException e) {
                    // When stop closes the socket, accept throws; running is already false then,
                    // so that expected exception is not logged.
                    if (running) Log.e(TAG, "Accept error", e);
                }
            }
            // A stop that came before the port was bound leaves it open here
            serverSocket.close();
        } catch (IOException e) {
            // Reached when binding fails, for example if the port is in use; run then returns and
            // no requests are served.
            Log.e(TAG, "Server start failed", e);
        }
    }

    public void stop() {
        // running is cleared before the socket is closed, so the accept loop exits without logging
        // the exception that the close causes.
        running = false;
        try { if (serverSocket != null) serverSocket.close(); } catch (IOException e) {}
    }

    // ═══════════════════════════════════════════════════════════════
    // Request Handler
    // ═══════════════════════════════════════════════════════════════

    private void handleClient(Socket client) {
        // One request per connection: the response says Connection: close and the socket is closed
        // after routing.
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();

            // Read HTTP headers byte-by-byte until \r\n\r\n
            StringBuilder headerBuf = new StringBuilder();
            int b;
            int prev = 0;
            // Reading one byte at a time stops exactly at the blank line, so no body bytes are
            // consumed into the header buffer and the body read below starts at the right offset.
            while ((b = in.read()) != -1) {
                headerBuf.append((char) b);
                // Testing prev and b first avoids building the buffer string on every byte; the
                // four-character check runs only after a CR LF pair.
                if (prev == '\r' && b == '\n' && headerBuf.toString().endsWith("\r\n\r\n")) {
                    break;
                }
                // Also break on \n\n (lenient)
                if (b == '\n' && prev == '\n') break;
                prev = b;
            }
            String headerSection = headerBuf.toString();

            // Splitting on an optional CR handles both CRLF and bare LF line ends; trailing empty
            // strings are dropped from the array.
            String[] lines = headerSection.split("\\r?\\n");
            // An empty read, such as a client that closes at once, yields one empty line rather
            // than zero, and the request-line check below catches it.
            if (lines.length == 0) { client.close(); return; }

            // The request line is "METHOD TARGET VERSION"; for example "GET /api/stats HTTP/1.1"
            // gives method GET and path /api/stats.
            String[] requestLine = lines[0].split(" ");
            if (requestLine.length < 2) { client.close(); return; }

            String method = requestLine[0];
            String path = requestLine[1];

            // Extract Content-Length and Authorization from headers
            int contentLength = 0;
            String authorization = "";
            // Header names are matched by prefix, ignoring case; a header that repeats keeps its
            // last value.
            for (String line : lines) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    // 15 is the length of "content-length:"; a value that is not a number throws,
                    // and the outer catch closes the connection.
                    contentLength = Integer.parseInt(line.substring(15).trim());
                }
                if (line.toLowerCase().startsWith("authorization:")) {
                    // 14 is the length of "authorization:"; the value keeps any "Bearer " prefix,
                    // which handleApiRequest strips.
                    authorization = line.substring(14).trim();
                }
            }

            // Read exact body bytes
            String body = "";
            // Reads only as many bytes as Content-Length gives; if the client closes early, the
            // unread tail of the array stays as zero bytes in the decoded string.
            if (contentLength > 0) {
                byte[] bodyBytes = new byte[contentLength];
                int totalRead = 0;
                // read may return fewer bytes than asked for, so the loop keeps going until the
                // declared length or the end of the stream.
                while (totalRead < contentLength) {
                    int r = in.read(bodyBytes, totalRead, contentLength - totalRead);
                    if (r < 0) break;
                    totalRead += r;
                }
                body = new String(bodyBytes, StandardCharsets.UTF_8);
            }

            // CORS preflight
            if (method.equals("OPTIONS")) {
                // A preflight gets an empty JSON 200; sendResponse adds the CORS headers to every
                // reply.
                sendResponse(out, 200, "application/json", "{}");
                client.close();
                return;
            }

            // Extract query string
            String query = "";
            // The query is split off before routing so exact matches such as /api/patients still
            // work; for example /api/encounters?patient_id=P-1 gives path /api/encounters and
            // query patient_id=P-1.
            if (path.contains("?")) {
                query = path.substring(path.indexOf("?") + 1);
                path = path.substring(0, path.indexOf("?"));
            }

            // Route
            if (path.startsWith("/api/")) {
                handleApiRequest(method, path, body, query, authorization, out);
            } else {
                serveStaticFile(out, path);
            }

            // Closing the socket ends the response, as the Connection: close header says.
            client.close();

        } catch (Exception e) {
            Log.e(TAG, "Client handling error", e);
            try { client.close(); } catch (IOException ignored) {}
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // API Routes — ALL endpoints the frontend needs
    // ═══════════════════════════════════════════════════════════════

    private void handleApiRequest(String method, String path, String body, String query,
                                   String authorization, OutputStream out) throws IOException {
        // Handlers return JSON text; an exception thrown by any of them becomes a 500 whose
        // "error" field holds the message.
        try {
            String responseJson;

            // Patient and encounter records (diagnose saves both) need a signed-in provider's token
            if ((path.startsWith("/api/patients") || path.startsWith("/api/encounter") || path.startsWith("/api/v2/"))
                    && !sessions.contains(authorization.replaceFirst("^Bearer ", ""))) {
                // The header must equal a token in sessions, with or without "Bearer "; a missing
                // header becomes an empty string, which is never added to sessions, so it gets
                // 401.
                sendResponse(out, 401, "application/json", "{\"detail\":\"Please sign in.\"}");
                return;
            }

            // ── Activation ──
            if (path.equals("/api/apk/activate")) {
                // The activation body must be JSON; a malformed body throws and becomes a 500.
                JSONObject json = new JSONObject(body);
                String pin = json.optString("pin", "");
                if (pin.isEmpty()) {
                    sendResponse(out, 400, "application/json",
                        "{\"error\":\"PIN is required\"}");
                    return;
                }
                // This request thread waits on the network call, up to the 15-second limits set in
                // autoActivate.
                boolean ok = autoActivate(pin);
                if (ok) {
                    // The engine starts only after the keys are stored, so initEngine finds the KG
                    // key and can decrypt the graph.
                    initEngine();  // Start engine with new keys
                    JSONObject result = new JSONObject();
                    result.put("activated", true);
                    // keystore is non-null here because autoActivate creates it before it can
                    // return true.
                    result.put("facility_name", keystore.getClinicName());
                    result.put("license_id", keystore.getLicenseId());
                    responseJson = result.toString();
                } else {
                    sendResponse(out, 400, "application/json",
                        "{\"detail\":\"Activation failed. Invalid PIN or server unreachable.\"}");
                    return;
                }
            }
            // ── Status & Registration ──
            else if (path.equals("/api/apk/status")) {
                // Status needs no token and copes with a null keystore: the flags read false and
                // the identity fields are left out.
                JSONObject json = new JSONObject();
                json.put("activated", keystore != null && keystore.isActivated());
                json.put("registered", keystore != null && keystore.isRegistered());
                json.put("engine_ready", isEngineReady);
                if (keystore != null) {
                    json.put("facility_name", keystore.getClinicName());
                    json.put("doctor_name", keystore.getDoctorName());
                    json.put("device_id", keystore.getDeviceId());
                    json.put("license_id", keystore.getLicenseId());
                }
                responseJson = json.toString();
            }
            else if (path.equals("/api/providers/login")) {
                // An empty body becomes an empty object, so missing fields take the handler's
                // defaults instead of throwing.
                JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                // "staff_id" is accepted as another name for the username field.
                String username = json.optString("username", json.optString("staff_id", ""));
                responseJson = handleLogin(username, json);
            }
            else if (path.equals("/api/providers/register")) {
                JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                responseJson = handleRegister(json);
            }
            else if (path.equals("/api/facilities")) {
                responseJson = handleFacilities();
            }
            else if (path.equals("/api/providers/reset-password")) {
                JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                responseJson = handleResetPassword(json);
            }

            // ── Stats ──
            else if (path.startsWith("/api/stats")) {
                // Any path that starts with /api/stats, sub-paths included, returns the same
                // totals.
                responseJson = handleStats();
            }

            // ── Patients (GET = list, POST = register) ──
            else if (path.equals("/api/patients") && method.equals("GET")) {
                // Only GET lists; other methods on /api/patients fall through to the generic ok
                // reply at the end.
                responseJson = handleGetPatients(path);
            }
            else if (path.equals("/api/patients/register")) {
                JSONObject json = new JSONObject(body);
                responseJson = handlePatientRegister(json);
            }
            // Individual patient:  /api/patients/P-xxxxxxxx
            else if (path.matches("/api/patients/P-[a-f0-9]+")) {
                // The regex allows only "P-" followed by lowercase hex, the form
                // handlePatientRegister issues; for example /api/patients/P-1a2b3c4d looks up id
                // P-1a2b3c4d.
                String pid = path.substring("/api/patients/".length());
                responseJson = handleGetPatientById(pid);
            }

            // ── Encounters (both /api/encounters/ and /api/encounter/) ──
            else if (path.equals("/api/encounters") || path.equals("/api/encounters/")) {
                // The raw query is passed on so handleGetEncounters can filter by patient_id.
                responseJson = handleGetEncounters(query);
            }
            else if (path.startsWith("/api/encounters/")
                    || (path.startsWith("/api/encounter/") && !path.equals("/api/encounter/diagnose"))) {
                // /api/encounter/diagnose is excluded above so it reaches the diagnose branch;
                // every other encounter path goes to handleEncounterRoute.
                responseJson = handleEncounterRoute(method, path, body);
            }

            // ── Engine V2 diagnose ──
            else if (path.equals("/api/v2/diagnose") || path.equals("/api/encounter/diagnose")) {
                // Two paths share one handler, and both pass the token check because they start
                // with /api/v2/ or /api/encounter.
                responseJson = handleDiagnose(body);
            }

            // ── Engine V2 rerun ──
            else if (path.equals("/api/v2/rerun")) {
                responseJson = handleRerun(body);
            }

            // ── Diagnosis search ──
            else if (path.startsWith("/api/diagnoses/search")) {
                // q is taken from the raw query whether it comes first or after an "&"; for
                // example "limit=5&q=chest%20pain" gives "chest pain".
                String q = "";
                if (query.startsWith("q=") || query.contains("&q=")) {
                    q = query.startsWith("q=") ? query.substring(2) :
                        query.substring(query.indexOf("&q=") + 3);
                    // Handle additional params after q
                    if (q.contains("&")) q = q.substring(0, q.indexOf("&"));
                    // URLDecoder also turns "+" into a space.
                    q = java.net.URLDecoder.decode(q, "UTF-8");
                }
                // A query shorter than two characters, or an engine that is not ready, yields an
                // empty results list rather than an error.
                if (isEngineReady && pyModule != null && q.length() >= 2) {
                    responseJson = pyModule.callAttr("search_conditions", q).toString();
                } else {
                    responseJson = "{\"results\":[]}";
                }
            }

            // ── Clinical support ──
            else if (path.startsWith("/api/diagnoses/") && path.contains("/clinical-support")) {
                if (isEngineReady && pyModule != null) {
                    // The name is the URL-decoded segment between /api/diagnoses/ and
                    // /clinical-support; for example
                    // /api/diagnoses/Malaria/clinical-support?age=30&sex=F passes "Malaria", "30"
                    // and "F", with age and sex left undecoded.
                    String rest = path.substring("/api/diagnoses/".length());
                    String dxName = java.net.URLDecoder.decode(
                        rest.substring(0, rest.indexOf("/clinical-support")), "UTF-8");
                    // Parse query params for age and sex
                    String age = "";
                    String sex = "";
                    for (String p : query.split("&")) {
                        if (p.startsWith("age=")) age = p.substring(4);
                        else if (p.startsWith("sex=")) sex = p.substring(4);
                    }
                    responseJson = pyModule.callAttr("get_clinical_support",
                            dxName, age, sex).toString();
                } else {
                    responseJson = "{}";
                }
            }

            // ── Debug ──
            else if (path.equals("/api/debug/db")) {
                // Always answers with a fixed body and status 200.
                responseJson = "{\"error\":\"Not available\"}";
            }
            else {
                // Unmatched /api/ paths get a 200 "ok" body rather than a 404.
                responseJson = "{\"status\":\"ok\"}";
            }

            // Check if response has an embedded HTTP status (e.g. 401 from login failure)
            int httpCode = 200;
            // Characters 9 to 11 hold the status code; for example "HTTP/1.1 401" plus CRLF and a
            // JSON body gives 401, and only the JSON after the CRLF is sent.
            if (responseJson != null && responseJson.startsWith("HTTP/1.1 ")) {
                int lineEnd = responseJson.indexOf("\r\n");
                if (lineEnd > 0) {
                    httpCode = Integer.parseInt(responseJson.substring(9, 12));
                    responseJson = responseJson.substring(lineEnd + 2);
                }
            }
            sendResponse(out, httpCode, "application/json", responseJson);

        } catch (Exception e) {
            Log.e(TAG, "API error: " + path, e);
            // Double quotes in the message become single quotes so the hand-built JSON still
            // parses; a null message becomes "Unknown error".
            sendResponse(out, 500, "application/json",
                "{\"error\":\"" + (e.getMessage() != null ? e.getMessage().replace("\"", "'") : "Unknown error") + "\"}");
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // Auth Handlers — SQLite-based username/password auth
    // ═══════════════════════════════════════════════════════════════

    /**
     * Handle provider login with username + password.
     * Returns a session token object on success, 401 error on failure.
     */
    private String handleLogin(String username, JSONObject json) throws Exception {
        JSONObject response = new JSONObject();
        String password = json.optString("password", "");

        // Without a database there are no accounts, so login answers 401 until activation opens
        // it.
        if (db == null) {
            response.put("detail", "Device not activated. Please activate first.");
            return "HTTP/1.1 401\r\n" + response.toString();
        }

        JSONObject provider = db.getProviderByUsername(username);
        // An unknown user and a wrong password give the same detail, so the reply does not show
        // which of the two failed.
        if (provider == null) {
            response.put("detail", "Invalid username or password.");
            return "HTTP/1.1 401\r\n" + response.toString();
        }

        // Verify password using PBKDF2
        String storedHash = provider.optString("password_hash", "");
        // An empty stored hash never verifies, and verifyPassword also rejects anything not in
        // salt:hash form.
        if (storedHash.isEmpty() || !verifyPassword(password, storedHash)) {
            response.put("detail", "Invalid username or password.");
            return "HTTP/1.1 401\r\n" + response.toString();
        }

        // Success — generate a simple session token (local-only, for offline auth)
        String sessionToken = "offline-token-" + java.util.UUID.randomUUID();
        // Each token is "offline-token-" plus a random UUID and is kept only in this instance's
        // memory set, which the route check consults.
        sessions.add(sessionToken);
        response.put("token", sessionToken);
        response.put("provider_id", provider.getString("provider_id"));
        response.put("name", provider.getString("name"));
        response.put("role", provider.optString("role", "doctor"));
        response.put("facility_id", provider.optString("facility_id", ""));
        response.put("facility_name", provider.optString("facility_name", ""));
        // The facility name is sent under both "facility_name" and "facility" for clients that
        // read either key.
        response.put("facility", provider.optString("facility_name", ""));

        // Include the SHA-256 hash of the kg_key
        String kgKey = keystore.getKgKey();
        // Only a SHA-256 digest of the KG key, Base64-encoded without line breaks, goes into the
        // reply, not the key itself.
        if (kgKey != null) {
            // Hash kg_key and encode as base64
            java.security.MessageDigest sha256 = java.security.MessageDigest.getInstance("SHA-256");
            byte[] hashed = sha256.digest(kgKey.getBytes(StandardCharsets.UTF_8));
            String kgKeyHash = android.util.Base64.encodeToString(hashed, android.util.Base64.NO_WRAP);
            response.put("kg_key", kgKeyHash);
        }

        Log.i(TAG, "Login successful: " + username);
        return response.toString();
    }

    /**
     * Handle provider registration.
     * Validates: username uniqueness, password strength, required fields.
     */
    private String handleRegister(JSONObject json) throws Exception {
        // Username and name are trimmed, but the password and PIN are used exactly as sent.
        String username = json.optString("username", "").trim();
        String password = json.optString("password", "");
        String name = json.optString("name", "").trim();
        String state = json.optString("state", "");
        // cadre defaults to "CHEW" when absent.
        String cadre = json.optString("cadre", "CHEW");
        String recoveryPin = json.optString("recovery_pin", "");
        // Facility id and name default to the activation record in the keystore, so a provider
        // joins the activated clinic unless the body names another.
        String facilityId = json.optString("facility_id", keystore.getClinicId());
        String facilityName = json.optString("facility", keystore.getClinicName());

        JSONObject response = new JSONObject();

        // Validate required fields
        if (username.isEmpty()) {
            response.put("detail", "Username is required.");
            return "HTTP/1.1 400\r\n" + response.toString();
        }
        // Length is checked first, then each character class; "abcdefgh" passes the length test
        // but fails the uppercase and digit tests, while "Abcdefg1" passes all of them.
        if (password.length() < 8) {
            response.put("detail", "Password must be at least 8 characters with 1 uppercase, 1 lowercase, and 1 number.");
            return "HTTP/1.1 400\r\n" + response.toString();
        }
        if (!password.matches(".*[A-Z].*") || !password.matches(".*[a-z].*") || !password.matches(".*[0-9].*")) {
            response.put("detail", "Password must be at least 8 characters with 1 uppercase, 1 lowercase, and 1 number.");
            return "HTTP/1.1 400\r\n" + response.toString();
        }
        if (name.isEmpty()) {
            response.put("detail", "Name is required.");
            return "HTTP/1.1 400\r\n" + response.toString();
        }
        // Only the length is tested, so any four or more characters pass.
        if (recoveryPin.length() < 4) {
            response.put("detail", "Recovery PIN must be at least 4 digits.");
            return "HTTP/1.1 400\r\n" + response.toString();
        }

        // The field checks come before the database check, so an unactivated device still reports
        // bad input first.
        if (db == null) {
            response.put("detail", "Device not activated. Please activate first.");
            return "HTTP/1.1 400\r\n" + response.toString();
        }

        // Check username uniqueness
        if (db.isUsernameTaken(username)) {
            // 409 Conflict for a taken username; nothing is written in that case.
            response.put("detail", "Username '" + username + "' is already taken.");
            return "HTTP/1.1 409\r\n" + response.toString();
        }

        // Hash password with PBKDF2
        String providerId = "DR-" + java.util.UUID.randomUUID().toString().substring(0, 8);
        // The provider id is "DR-" plus the first 8 hex characters of a random UUID. hashPassword
        // returns an empty string if PBKDF2 is unavailable, and login rejects an empty stored
        // hash.
        String passwordHash = hashPassword(password);

        // Save to SQLite
        db.saveProvider(providerId, username, passwordHash, recoveryPin,
            name, facilityName, facilityId, state, cadre);

        // Also store in KeystoreManager
        keystore.storeRegistration(facilityId, facilityName, name, "doctor");

        // Generate session token
        String sessionToken = "offline-token-" + java.util.UUID.randomUUID();
        // Registration signs the provider in at once and returns a token, just as login does.
        sessions.add(sessionToken);
        response.put("token", sessionToken);
        response.put("provider_id", providerId);
        response.put("name", name);
        response.put("role", "doctor");
        response.put("facility_id", facilityId);
        response.put("facility_name", facilityName);
        response.put("facility", facilityName);

        // Same digest-of-KG-key field as in handleLogin.
        String kgKey = keystore.getKgKey();
        if (kgKey != null) {
            java.security.MessageDigest sha256 = java.security.MessageDigest.getInstance("SHA-256");
            byte[] hashed = sha256.digest(kgKey.getBytes(StandardCharsets.UTF_8));
            String kgKeyHash = android.util.Base64.encodeToString(hashed, android.util.Base64.NO_WRAP);
            response.put("kg_key", kgKeyHash);
        }

        Log.i(TAG, "Provider registered: " + username + " (" + name + ") at " + facilityName);
        return response.toString();
    }

    /**
     * Handle password reset via recovery PIN.
     */
    private String handleResetPassword(JSONObject json) throws Exception {
        String username = json.optString("username", "").trim();
        String recoveryPin = json.optString("recovery_pin", "");
        String newPassword = json.optString("new_password", "");

        JSONObject response = new JSONObject();

        // All three fields must be non-empty before anything else is checked.
        if (username.isEmpty() || recoveryPin.isEmpty() || newPassword.isEmpty()) {
            response.put("detail", "All fields are required.");
            return "HTTP/1.1 400\r\n" + response.toString();
        }

        // Validate new password
        if (newPassword.length() < 8 || !newPassword.matches(".*[A-Z].*") ||
            !newPassword.matches(".*[a-z].*") || !newPassword.matches(".*[0-9].*")) {
            response.put("detail", "Password must be at least 8 characters with 1 uppercase, 1 lowercase, and 1 number.");
            return "HTTP/1.1 400\r\n" + response.toString();
        }

        // No database means no provider records to reset.
        if (db == null) {
            response.put("detail", "Device not activated.");
            return "HTTP/1.1 400\r\n" + response.toString();
        }

        // Look up provider
        JSONObject provider = db.getProviderByUsername(username);
        if (provider == null) {
            response.put("detail", "Username not found.");
            return "HTTP/1.1 404\r\n" + response.toString();
        }

        // Verify recovery PIN; five wrong PINs in a row lock the reset until the server restarts
        if (pinFailures.getOrDefault(username, 0) >= 5) {
            // 429 once the counter is at five or more; this check comes before the PIN compare, so
            // even a correct PIN is refused once the lock is reached.
            response.put("detail", "Too many wrong recovery PINs.");
            return "HTTP/1.1 429\r\n" + response.toString();
        }
        String storedPin = provider.optString("recovery_pin", "");
        // A plain string compare against the stored PIN; each mismatch adds one to the counter, so
        // the fifth wrong try sets it to 5 and the sixth request gets 429.
        if (!storedPin.equals(recoveryPin)) {
            pinFailures.merge(username, 1, Integer::sum);
            response.put("detail", "Invalid recovery PIN.");
            return "HTTP/1.1 403\r\n" + response.toString();
        }

        // A correct PIN clears the counter so earlier misses do not carry over.
        pinFailures.remove(username);

        // Update password
        String newHash = hashPassword(newPassword);
        // The new hash gets a fresh salt; session tokens already issued are left in the set.
        db.updateProviderPassword(username, newHash);

        response.put("message", "Password reset successfully! Please sign in.");
        Log.i(TAG, "Password reset for: " + username);
        return response.toString();
    }

    // ═══════════════════════════════════════════════════════════════
    // Password Hashing — PBKDF2WithHmacSHA256
    // ═══════════════════════════════════════════════════════════════

    /**
     * Hash a password using PBKDF2WithHmacSHA256.
     * Returns: salt_hex:hash_hex
     */
    private static String hashPassword(String password) {
        // On failure it logs and returns an empty string, which callers store as is.
        try {
            java.security.SecureRandom random = new java.security.SecureRandom();
            // 16 random salt bytes per call, so the same password hashes differently each time.
            byte[] salt = new byte[16];
            random.nextBytes(salt);

            // 10000 iterations and a 256-bit key; verifyPassword must use the same two values or
            // stored hashes stop matching.
            javax.crypto.spec.PBEKeySpec spec = new javax.crypto.spec.PBEKeySpec(
                password.toCharArray(), salt, 10000, 256);
            javax.crypto.SecretKeyFactory factory = javax.crypto.SecretKeyFactory
                .getInstance("PBKDF2WithHmacSHA256");
            byte[] hash = factory.generateSecret(spec).getEncoded();

            // Stored form is hex salt, a colon and hex hash: 32 + 1 + 64 = 97 characters.
            return bytesToHex(salt) + ":" + bytesToHex(hash);
        } catch (Exception e) {
            Log.e(TAG, "Password hashing failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * Verify a password against stored hash (salt_hex:hash_hex).
     */
    private static boolean verifyPassword(String password, String stored) {
        try {
            // Anything that does not split into exactly two parts on ":" is rejected.
            String[] parts = stored.split(":");
            if (parts.length != 2) return false;

            // The salt is read back from the stored string so the derivation repeats the one done
            // at registration.
            byte[] salt = hexToBytes(parts[0]);
            byte[] expectedHash = hexToBytes(parts[1]);

            javax.crypto.spec.PBEKeySpec spec = new javax.crypto.spec.PBEKeySpec(
                password.toCharArray(), salt, 10000, 256);
            javax.crypto.SecretKeyFactory factory = javax.crypto.SecretKeyFactory
                .getInstance("PBKDF2WithHmacSHA256");
            byte[] actualHash = factory.generateSecret(spec).getEncoded();

            // Constant-time comparison
            return java.security.MessageDigest.isEqual(expectedHash, actualHash);
        } catch (Exception e) {
            // Errors such as an odd-length hex string count as a failed match.
            Log.e(TAG, "Password verification failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Two lowercase hex digits per byte, with negative bytes printed as unsigned; for example the
     * bytes 0x0f and 0xa0 give "0fa0".
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Inverse of bytesToHex: each character pair becomes one byte, high digit shifted left by 4,
     * so "0fa0" gives 0x0f and 0xa0. Needs an even length, since an odd one reads past the end and
     * throws.
     */
    private static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Return the clinic facility — ALWAYS the activation clinic.
     * In the offline APK, each device is tied to one clinic via PIN activation.
     */
    private String handleFacilities() throws Exception {
        // The list holds at most one entry, the activated clinic, and is empty when the device is
        // not activated or has no clinic id.
        JSONArray facilities = new JSONArray();

        Log.i(TAG, "handleFacilities: activated=" + (keystore != null && keystore.isActivated()) +
                ", clinicId=" + (keystore != null ? keystore.getClinicId() : "null") +
                ", clinicName=" + (keystore != null ? keystore.getClinicName() : "null"));

        if (keystore != null && keystore.isActivated()) {
            String clinicId = keystore.getClinicId();
            String clinicName = keystore.getClinicName();

            // If clinic_name wasn't stored during activation, try to get it from a provider record
            if (clinicName.isEmpty() && db != null) {
                // When no name was stored, the first provider whose facility name is non-empty and
                // does not start with "FAC-" supplies it, and the name is written back to the
                // keystore for later calls.
                try {
                    JSONArray allProviders = db.getAllProviders();
                    for (int p = 0; p < allProviders.length(); p++) {
                        String pFac = allProviders.getJSONObject(p).optString("facility_name", "");
                        if (!pFac.isEmpty() && !pFac.startsWith("FAC-")) {
                            clinicName = pFac;
                            // Also update stored registration
                            keystore.storeRegistration(clinicId, clinicName,
                                keystore.getDoctorName(), "doctor");
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Could not get facility name from providers: " + e.getMessage());
                }
            }

            if (clinicId != null && !clinicId.isEmpty()) {
                JSONObject f = new JSONObject();
                f.put("id", clinicId);
                // Shows the id as the name when no name could be found.
                f.put("name", !clinicName.isEmpty() ? clinicName : clinicId);
                f.put("state", "");
                facilities.put(f);
            }
        }

        Log.i(TAG, "handleFacilities returning " + facilities.length() + " facilities");
        JSONObject resp = new JSONObject();
        resp.put("facilities", facilities);
        return resp.toString();
    }

    /**
     * Return real stats from local SQLite database.
     */
    private String handleStats() throws Exception {
        // Counts come from the database when it is open; before activation all three are zero.
        JSONObject response = new JSONObject();
        if (db != null) {
            response.put("total_encounters", db.getEncounterCount());
            response.put("total_patients", db.getPatientCount());
            response.put("encounters_today", db.getEncountersToday());
        } else {
            response.put("total_encounters", 0);
            response.put("total_patients", 0);
            response.put("encounters_today", 0);
        }
        // top_diagnoses is always empty
        response.put("top_diagnoses", new JSONArray());
        return response.toString();
    }

    /**
     * Returns every stored patient in one array, without paging.
     */
    private String handleGetPatients(String path) throws Exception {
        Log.i(TAG, "handleGetPatients called, db=" + (db != null ? "OK" : "NULL"));
        JSONObject response = new JSONObject();
        if (db != null) {
            JSONArray patients = db.getAllPatients();
            response.put("patients", patients);
            Log.i(TAG, "handleGetPatients returning " + patients.length() + " patients");
        } else {
            response.put("patients", new JSONArray());
            Log.w(TAG, "handleGetPatients: db is NULL — no patients available");
        }
        return response.toString();
    }

    /**
     * A missing patient still gets status 200, with an "error" field and the requested id echoed
     * back.
     */
    private String handleGetPatientById(String patientId) throws Exception {
        if (db != null) {
            JSONObject patient = db.getPatientById(patientId);
            if (patient != null) {
                return patient.toString();
            }
        }
        return "{\"error\":\"Patient not found\",\"patient_id\":\"" + patientId + "\"}";
    }

    private String handlePatientRegister(JSONObject json) throws Exception {
        // The id is "P-" plus 8 hex characters of a random UUID, which fits the
        // /api/patients/P-[a-f0-9]+ route.
        String patientId = "P-" + java.util.UUID.randomUUID().toString().substring(0, 8);
        // Frontend sends first_name/last_name; fallback to name/surname as well
        String firstName = json.optString("first_name", json.optString("name", "Patient"));
        String surname = json.optString("last_name", json.optString("surname", ""));
        // Age defaults to 0 when absent or not numeric.
        int age = json.optInt("age", 0);
        String sex = json.optString("sex", "");
        String phone = json.optString("phone", "");
        String state = json.optString("state", "");
        String lga = json.optString("lga", "");

        Log.i(TAG, "handlePatientRegister: id=" + patientId +
                ", name=" + firstName + " " + surname +
                ", db=" + (db != null ? "OK" : "NULL"));

        // Without a database nothing is saved, yet the reply below still returns the new id.
        if (db != null) {
            db.savePatient(patientId, firstName, surname, age, sex, phone, state, lga);
        } else {
            Log.e(TAG, "handlePatientRegister: CANNOT SAVE — db is NULL!");
        }

        JSONObject response = new JSONObject();
        response.put("patient_id", patientId);
        response.put("id", patientId);
        response.put("first_name", firstName);
        response.put("last_name", surname);
        // The joined name is trimmed, so a missing surname leaves no trailing space: "Ada" plus ""
        // gives "Ada".
        response.put("name", (firstName + " " + surname).trim());
        response.put("age", age);
        response.put("sex", sex);
        response.put("state", state);
        response.put("lga", lga);

        Log.i(TAG, "Patient registered: " + firstName + " " + surname);
        return response.toString();
    }

    private String handleGetEncounters(String query) throws Exception {
        JSONObject response = new JSONObject();
        if (db != null) {
            // Extract optional patient_id filter (handle URL-encoded values)
            String patientId = null;
            // Only patient_id is read; if it appears more than once, the last value wins.
            if (query != null && !query.isEmpty()) {
                for (String param : query.split("&")) {
                    if (param.startsWith("patient_id=")) {
                        patientId = java.net.URLDecoder.decode(
                            param.substring("patient_id=".length()), "UTF-8");
                    }
                }
            }

            JSONArray encounters;
            // An empty or absent patient_id lists every encounter.
            if (patientId != null && !patientId.isEmpty()) {
                encounters = db.getPatientEncounters(patientId);
            } else {
                encounters = db.getAllEncounters();
            }

            // Map field names for frontend compatibility
            JSONArray mapped = new JSONArray();
            for (int i = 0; i < encounters.length(); i++) {
                JSONObject enc = encounters.getJSONObject(i);
                // Missing frontend fields are filled from the stored ones: primary_dx and
                // final_diagnosis copy "diagnosis", and status is "signed" when signed_off is 1,
                // otherwise "pending".
                if (!enc.has("primary_dx")) enc.put("primary_dx", enc.optString("diagnosis", ""));
                if (!enc.has("final_diagnosis")) enc.put("final_diagnosis", enc.optString("diagnosis", ""));
                if (!enc.has("status")) enc.put("status", enc.optInt("signed_off", 0) == 1 ? "signed" : "pending");
                mapped.put(enc);
            }
            response.put("encounters", mapped);
        } else {
            response.put("encounters", new JSONArray());
        }
        return response.toString();
    }

    /**
     * Runs the Python diagnosis on the complaint with optional age, sex, state and clinical data,
     * adds a new encounter id and timing to the result, and saves the patient and encounter when
     * the database is open.
     */
    private String handleDiagnose(String body) {
        // Not ready gives an error body, which handleApiRequest sends with status 200.
        if (!isEngineReady || pyModule == null) {
            return "{\"error\":\"Engine not ready. Please activate first.\"}";
        }
        try {
            JSONObject req = new JSONObject(body);

            // Frontend sends "complaint" — fallback to "text" for compatibility
            String text = req.optString("complaint", req.optString("text", ""));
            // Age, sex and state are null when absent or JSON null; age is handed to Python as a
            // null PyObject.
            Double age = req.has("age") && !req.isNull("age") ? req.getDouble("age") : null;
            String sex = req.has("sex") && !req.isNull("sex") ? req.getString("sex") : null;
            String state = req.has("state") && !req.isNull("state") ? req.getString("state") : null;

            // Patient info for auto-save
            String patientId = req.optString("patient_id", "");
            String providerId = req.optString("provider_id", "");

            // Build clinical_data JSON for engine
            JSONObject clinicalObj = new JSONObject();
            // Vitals and danger signs are copied as given; the request's "clinic_notes" is renamed
            // to "clinical_notes" for the engine.
            if (req.has("vitals")) clinicalObj.put("vitals", req.get("vitals"));
            if (req.has("danger_signs")) clinicalObj.put("danger_signs", req.get("danger_signs"));
            if (req.has("clinic_notes") && !req.isNull("clinic_notes"))
                clinicalObj.put("clinical_notes", req.get("clinic_notes"));
            // An empty object is sent as null, so the engine gets no clinical data rather than
            // "{}".
            String clinicalJson = clinicalObj.length() > 0 ? clinicalObj.toString() : null;

            // The elapsed time covers only the engine call, not parsing or saving.
            long startTime = System.currentTimeMillis();
            String result = pyModule.callAttr("diagnose", text,
                    age != null ? age : PyObject.fromJava(null),
                    sex, state, clinicalJson).toString();
            long elapsed = System.currentTimeMillis() - startTime;

            JSONObject resultJson = new JSONObject(result);
            // The id is "E-" plus 8 hex characters of a random UUID; it goes back to the client so
            // later sign-off and progress calls can name this encounter.
            String encounterId = "E-" + java.util.UUID.randomUUID().toString().substring(0, 8);
            resultJson.put("encounter_id", encounterId);
            resultJson.put("engine", "chaquopy");
            resultJson.put("mode", "offline");
            resultJson.put("elapsed_ms", elapsed);
            resultJson.put("complaint", text);

            // ── Auto-save to local SQLite DB ──
            if (db != null) {
                // Save patient as participant (by frontend ID)
                if (!patientId.isEmpty()) {
                    // The patient row uses the id the frontend sent; "surname" is tried before
                    // "last_name", the reverse of handlePatientRegister, and the names fall back
                    // to "Patient" and empty.
                    String pFirstName = req.optString("first_name", req.optString("name", "Patient"));
                    String pSurname = req.optString("surname", req.optString("last_name", ""));
                    int pAge = age != null ? age.intValue() : 0;
                    String pSex = sex != null ? sex : "";
                    String pPhone = req.optString("phone", "");
                    String pState = req.optString("state", "");
                    String pLga = req.optString("lga", "");
                    db.savePatient(patientId, pFirstName, pSurname, pAge, pSex, pPhone, pState, pLga);
                    Log.i(TAG, "Patient saved during diagnose: " + patientId +
                            " (" + pFirstName + " " + pSurname + ")");
                }

                // Save encounter
                String primaryDx = resultJson.optString("diagnosis", "");
                // The primary diagnosis comes from "diagnosis", else from the name of the first
                // entry in "top_diagnoses", else it stays empty.
                if (primaryDx.isEmpty()) {
                    JSONArray topDx = resultJson.optJSONArray("top_diagnoses");
                    if (topDx != null && topDx.length() > 0) {
                        primaryDx = topDx.getJSONObject(0).optString("name", "");
                    }
                }
                String primarySeverity = resultJson.optString("severity", "");
                // The full result JSON is stored with the encounter, together with the doctor name
                // and clinic id from the keystore.
                db.saveEncounter(encounterId, patientId, providerId, text,
                    resultJson.toString(), primaryDx, primarySeverity,
                    keystore.getDoctorName(), keystore.getClinicId());
            }

            // The log shows at most the first 30 characters of the complaint.
            Log.i(TAG, "Diagnose: " + text.substring(0, Math.min(30, text.length())) +
                  " → " + elapsed + "ms (saved: " + encounterId + ")");
            return resultJson.toString();

        } catch (Exception e) {
            Log.e(TAG, "Diagnose failed", e);
            return "{\"error\":\"" + e.getMessage().replace("\"", "'") + "\"}";
        }
    }

    /**
     * Repeats diagnosis from a list of symptom ids the user chose; with no ids it behaves just
     * like handleDiagnose, saving included.
     */
    private String handleRerun(String body) {
        if (!isEngineReady || pyModule == null) {
            return "{\"error\":\"Engine not ready\"}";
        }
        try {
            JSONObject req = new JSONObject(body);
            JSONArray selectedIds = req.optJSONArray("symptom_ids");
            // An empty or missing "symptom_ids" array falls back to a full diagnose on the same
            // body.
            if (selectedIds == null || selectedIds.length() == 0) {
                return handleDiagnose(body);
            }

            // The ids are joined with ", " into the text argument, so ["S1","S2"] gives "S1, S2";
            // the raw array also goes to the engine as JSON in the sixth argument.
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < selectedIds.length(); i++) {
                if (i > 0) names.append(", ");
                names.append(selectedIds.getString(i));
            }

            Double age = req.has("age") && !req.isNull("age") ? req.getDouble("age") : null;
            String sex = req.has("sex") && !req.isNull("sex") ? req.getString("sex") : null;
            String state = req.has("state") && !req.isNull("state") ? req.getString("state") : null;

            long startTime = System.currentTimeMillis();
            // Clinical data is passed as null, so vitals and notes in the request play no part in
            // a rerun.
            String result = pyModule.callAttr("diagnose", names.toString(),
                    age != null ? age : PyObject.fromJava(null),
                    sex, state, null, selectedIds.toString()).toString();
            long elapsed = System.currentTimeMillis() - startTime;

            // Unlike diagnose, this adds no encounter id and saves nothing; "source" marks the
            // result as a rerun.
            JSONObject resultJson = new JSONObject(result);
            resultJson.put("engine", "chaquopy");
            resultJson.put("mode", "offline");
            resultJson.put("elapsed_ms", elapsed);
            resultJson.put("source", "kg_rerun");

            Log.i(TAG, "Rerun: " + selectedIds.length() + " symptoms → " + elapsed + "ms");
            return resultJson.toString();

        } catch (Exception e) {
            Log.e(TAG, "Rerun failed", e);
            return "{\"error\":\"" + e.getMessage().replace("\"", "'") + "\"}";
        }
    }

    /**
     * Handles the sub-routes of one encounter: save-progress, sign-off and test-result, or else
     * returns the encounter itself.
     */
    private String handleEncounterRoute(String method, String path, String body) throws Exception {
        // Extract encounter ID — handle both /api/encounters/ID and /api/encounter/ID
        String afterSlash;
        // The two prefixes differ by the "s", so each path matches just one of them;
        // /api/encounters/E-1/sign-off leaves "E-1/sign-off".
        if (path.startsWith("/api/encounter/")) {
            afterSlash = path.substring("/api/encounter/".length());
        } else {
            afterSlash = path.substring("/api/encounters/".length());
        }

        // Separate ID from sub-path (e.g., "E-123/save-progress")
        String encounterId;
        String subPath;
        // Everything before the first "/" is the id, and the rest, slash included, is the
        // sub-path: "E-1/sign-off" gives id "E-1" and "/sign-off".
        if (afterSlash.contains("/")) {
            encounterId = afterSlash.substring(0, afterSlash.indexOf("/"));
            subPath = afterSlash.substring(afterSlash.indexOf("/"));
        } else {
            encounterId = afterSlash;
            subPath = "";
        }

        // PATCH /api/encounters/{id}/save-progress
        if (subPath.equals("/save-progress") && method.equals("PATCH")) {
            // Each sub-route also needs its own HTTP method; a known sub-path with another method
            // falls through to the lookup at the end.
            JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            // A missing working_dx_json skips the update, but the reply still reports the progress
            // as saved.
            String workingDxJson = json.optString("working_dx_json", null);
            if (db != null && workingDxJson != null) {
                db.updateEncounterWorkingDx(encounterId, workingDxJson);
            }
            JSONObject resp = new JSONObject();
            resp.put("ok", true);
            resp.put("encounter_id", encounterId);
            resp.put("status", "progress_saved");
            return resp.toString();
        }

        // PATCH /api/encounters/{id}/sign-off
        if (subPath.equals("/sign-off") && method.equals("PATCH")) {
            JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            if (db != null) {
                // Optional fields that are absent are passed as null, while doctor_note defaults
                // to an empty string.
                db.signOffEncounter(encounterId,
                    json.optString("doctor_note", ""),
                    json.optString("soap_assessment", null),
                    json.optString("soap_plan", null),
                    // persist reviewer-selected dx / treatment / follow-up
                    json.optString("working_dx_json", null),
                    json.optString("selected_treatment_json", null),
                    json.optString("follow_up_json", null),
                    json.optString("signed_by", null));
                Log.i(TAG, "Sign-off: " + encounterId +
                    " (has dx_json=" + json.has("working_dx_json") +
                    ", has treatment=" + json.has("selected_treatment_json") + ")");
            }
            // This reply is sent even when there is no database to record the sign-off.
            return "{\"status\":\"signed_off\",\"encounter_id\":\"" + encounterId + "\"}";
        }

        // POST /api/encounters/{id}/test-result
        if (subPath.equals("/test-result") && method.equals("POST")) {
            JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            String testId = json.optString("test_name", "");
            String result = json.optString("result", "");

            JSONObject resp = new JSONObject();
            resp.put("status", "ok");
            resp.put("encounter_id", encounterId);

            // Evaluate test result via Chaquopy if engine is ready
            if (isEngineReady && pyModule != null && !testId.isEmpty() && !result.isEmpty()) {
                // Evaluation needs the engine and both fields; a failure is logged and the reply
                // goes out without post_test_actions.
                try {
                    String evalResult = pyModule.callAttr("evaluate_test_result", testId, result).toString();
                    JSONObject evalJson = new JSONObject(evalResult);
                    if (evalJson.has("post_test_actions")) {
                        resp.put("post_test_actions", evalJson.getJSONArray("post_test_actions"));
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Test result evaluation failed: " + e.getMessage());
                }
            }
            return resp.toString();
        }

        // GET /api/encounters/{id} — encounter detail
        // GET /api/encounter/{id} — encounter detail
        if (db != null) {
            // Any other method or sub-path, such as a GET on /api/encounters/E-1, returns the
            // stored encounter, or a not-found body with status 200.
            JSONObject encounter = db.getEncounterById(encounterId);
            if (encounter != null) {
                return encounter.toString();
            }
        }
        return "{\"error\":\"Encounter not found\",\"encounter_id\":\"" + encounterId + "\"}";
    }

    // ═══════════════════════════════════════════════════════════════
    // Static File Server
    // ═══════════════════════════════════════════════════════════════

    private void serveStaticFile(OutputStream out, String path) throws IOException {
        // Default to index.html
        if (path.equals("/") || path.isEmpty()) path = "/index.html";

        // Strip query string and fragment
        if (path.contains("?")) path = path.substring(0, path.indexOf("?"));
        if (path.contains("#")) path = path.substring(0, path.indexOf("#"));

        // Try cached/updated files first (only inside the update directory)
        File updateDir = new File(context.getFilesDir(), "www_update");
        // The path is resolved under www_update; the canonical-path test below accepts the file
        // only if it resolves inside that directory, so a path that climbs out with ".." goes on
        // to the asset lookup instead.
        File cached = new File(updateDir, path);
        if (cached.exists() && cached.isFile()
                && cached.getCanonicalPath().startsWith(updateDir.getCanonicalPath() + File.separator)) {
            // A read error here falls back to the bundled copy.
            try (FileInputStream fis = new FileInputStream(cached)) {
                byte[] data = readAllBytes(fis);
                sendResponse(out, 200, guessMime(path), data);
                return;
            } catch (IOException e) { /* fall through to assets */ }
        }

        // Try bundled assets
        String assetPath = "www" + path;
        // Bundled assets live under "www", so /js/app.js opens www/js/app.js.
        try {
            InputStream is = assets.open(assetPath);
            byte[] data = readAllBytes(is);
            is.close();
            sendResponse(out, 200, guessMime(assetPath), data);
        } catch (IOException e) {
            // Fallback to index.html for SPA routing
            byte[] indexData = null;
            // Unknown paths get index.html with status 200 so client-side routes load the app; the
            // updated index is tried before the bundled one.
            File cachedIndex = new File(updateDir, "index.html");
            if (cachedIndex.exists()) {
                try (FileInputStream fis = new FileInputStream(cachedIndex)) {
                    indexData = readAllBytes(fis);
                } catch (IOException ignored) {}
            }
            if (indexData == null) {
                try {
                    InputStream is = assets.open("www/index.html");
                    indexData = readAllBytes(is);
                    is.close();
                } catch (IOException ignored) {
                    // 404 only when neither copy of index.html can be read.
                    sendResponse(out, 404, "text/plain", "Not found: " + path);
                    return;
                }
            }
            sendResponse(out, 200, "text/html", indexData);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // HTTP Response Helpers
    // ═══════════════════════════════════════════════════════════════

    private void sendResponse(OutputStream out, int code, String contentType, String body) throws IOException {
        // Strings are sent as UTF-8, and Content-Length counts bytes, not characters.
        sendResponse(out, code, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private void sendResponse(OutputStream out, int code, String contentType, byte[] body) throws IOException {
        // Only 200 and 401 get their own reason phrase; other codes, such as 404 or 500, are
        // labelled "Error".
        String status = code == 200 ? "OK" : code == 401 ? "Unauthorized" : "Error";
        // Every response, static or API, carries the same CORS headers and closes the connection.
        String headers = "HTTP/1.1 " + code + " " + status + "\r\n" +
            "Content-Type: " + contentType + "\r\n" +
            "Content-Length: " + body.length + "\r\n" +
            "Access-Control-Allow-Origin: http://localhost:" + PORT + "\r\n" +
            "Access-Control-Allow-Methods: GET, POST, PATCH, OPTIONS\r\n" +
            "Access-Control-Allow-Headers: Content-Type, Authorization\r\n" +
            "Connection: close\r\n\r\n";
        out.write(headers.getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    /**
     * Chosen by file extension, matched case-sensitively; any other extension is sent as
     * octet-stream.
     */
    private String guessMime(String path) {
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".js")) return "application/javascript";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "image/jpeg";
        if (path.endsWith(".svg")) return "image/svg+xml";
        if (path.endsWith(".woff2")) return "font/woff2";
        if (path.endsWith(".woff")) return "font/woff";
        if (path.endsWith(".webmanifest")) return "application/manifest+json";
        return "application/octet-stream";
    }

    /**
     * Appends 8 KB chunks until a read returns 0 or -1.
     */
    private byte[] readAllBytes(InputStream is) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = is.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }

    /**
     * The result is sent only to the activation service, with a fixed string when package info
     * cannot be read.
     */
    private String getVersionName() {
        try {
            return context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "1.0.0";
        }
    }
}
