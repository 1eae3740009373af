package com.calmerio.offline;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Starts the app as a device would and talks HTTP to the server that MainActivity starts on
 * localhost:8080. The tests' assets hold a tiny knowledge graph and clinical rules, Fernet-encrypted
 * with KG_KEY: Malaria (fever, headache), Pneumonia (fever, cough, chest pain; referral) and
 * Threatened abortion (vaginal bleeding; female, 12-50); danger signs convulsions and unconscious;
 * temperature above 39.5 and SpO2 below 92 flagged; Malaria RDT results with their actions.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String KG_KEY = "tests-only-kg-key";
    static final String DB_KEY = "tests-only-db-key";

    ActivityController<MainActivity> controller;
    /** Sent as the bearer token with every request once signIn has run. */
    static String token = "";

    static CalmerioApplication app() {
        return (CalmerioApplication) RuntimeEnvironment.getApplication();
    }

    /** The port of a stand-in server whose address the build sets in this system property. */
    static int port(String property) {
        return URI.create(System.getProperty(property)).getPort();
    }

    /** Stores keys as a successful activation does, so a test begins behind activation. */
    static void storeActivation(String kgKey) throws Exception {
        KeystoreManager keystore = new KeystoreManager(app());
        keystore.storeActivation(kgKey, DB_KEY, "LIC-TEST", 0L);
        keystore.storeRegistration("FAC-001", "Hope Clinic", "", "");
    }

    /** Robolectric's default network is connected but not validated, which WorkManager waits for. */
    static void connectToValidatedNetwork() {
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Creates MainActivity and waits until its WebView loads the local server. */
    WebView startMainActivity() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        WebView webView = (WebView) content.getChildAt(0);
        long deadline = System.currentTimeMillis() + 60_000;
        while (!"http://localhost:8080/".equals(shadowOf(webView).getLastLoadedUrl())) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("UI never loaded");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return webView;
    }

    /** Registers a provider, as the page's first user does, and sends its token from then on. */
    static void signIn() throws Exception {
        token = json("POST", "/api/providers/register", "{\"username\":\"tester\",\"password\":\"Secret123\","
                + "\"name\":\"Dr Test\",\"recovery_pin\":\"1234\"}").getString("token");
    }

    @After
    public void destroyActivity() {
        token = "";
        if (controller != null) controller.pause().stop().destroy();
    }

    /** One HTTP exchange with the embedded server; answers {code, body, status line and headers}. */
    static Object[] http(String method, String path, String body) throws Exception {
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        try (Socket socket = new Socket("localhost", EmbeddedServer.PORT)) {
            OutputStream out = socket.getOutputStream();
            out.write((method + " " + path + " HTTP/1.1\r\nHost: localhost\r\nAuthorization: Bearer " + token
                    + "\r\nContent-Length: " + content.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            in.transferTo(response);
            String text = response.toString(StandardCharsets.UTF_8);
            int code = Integer.parseInt(text.substring(9, 12));
            int headEnd = text.indexOf("\r\n\r\n");
            return new Object[]{code, text.substring(headEnd + 4), text.substring(0, headEnd)};
        }
    }

    static JSONObject json(String method, String path, String body) throws Exception {
        return new JSONObject((String) http(method, path, body)[1]);
    }
}
