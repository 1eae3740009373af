package com.calmerio.offline;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * MainActivity — Primary UI — a WebView loading the UI from the local
 * embedded server on localhost:8080.
 *
 * Startup sequence:
 *   1. Show a loading screen in the WebView
 *   2. Initialize the engine and start EmbeddedServer in the background
 *   3. Load localhost:8080/; if the engine is not ready, also show a notice
 */
public class MainActivity extends Activity {

    private static final String TAG = "CalmerioMain";

    private WebView webView;
    private EmbeddedServer server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // WebView is the entire UI — no native screens, no XML layouts
        webView = new WebView(this);
        setContentView(webView);

        // Configure WebView
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are needed because the whole UI is a web bundle.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Always fetch fresh content from the local server
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Disable devtools in release builds to prevent inspection of JS
        if (!BuildConfig.DEBUG) {
            // This only turns debugging off. Debug builds keep the platform default.
            WebView.setWebContentsDebuggingEnabled(false);
        }

        // Routes page console output to logcat. Returning true marks the message as handled.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {
                Log.d("WebView", msg.message());
                return true;
            }
        });

        // A default client keeps link navigation inside this WebView instead of handing it to an
        // external browser.
        webView.setWebViewClient(new WebViewClient());

        // Show loading screen while server starts
        webView.loadData(
            "<html><body style='display:flex;align-items:center;justify-content:center;" +
            "height:100vh;font-family:sans-serif;background:linear-gradient(135deg,#f0faf4,#e8f5e9);margin:0'>" +
            "<div style='text-align:center'>" +
            "<div style='width:80px;height:80px;margin:0 auto 16px;background:#008751;border-radius:16px;" +
            "display:flex;align-items:center;justify-content:center;box-shadow:0 4px 12px rgba(0,135,81,0.3)'>" +
            "<span style='font-size:36px'>🩺</span></div>" +
            "<h2 style='color:#008751;margin:0 0 8px'>Calmerio AI</h2>" +
            "<p style='color:#666;margin:0 0 16px'>Initializing diagnostic engine...</p>" +
            "<div style='width:40px;height:40px;border:4px solid #e0e0e0;border-top-color:#008751;" +
            "border-radius:50%;margin:0 auto;animation:spin 1s linear infinite'></div>" +
            "<style>@keyframes spin{to{transform:rotate(360deg)}}</style></div></body></html>",
            "text/html", "UTF-8"
        );

        // Initialize engine and start server in background thread
        server = new EmbeddedServer(this);
        new Thread(() -> {
            // Engine setup runs on this background thread so it never blocks the UI thread.
            server.initEngine();
            // The server runs on its own thread so this thread can go on to schedule the UI load.
            new Thread(server).start();

            // Wait a moment for the server to bind the port, then load UI
            try { Thread.sleep(500); } catch (InterruptedException ignored) {}
            // WebView calls must happen on the main thread.
            runOnUiThread(() -> {
                // UI is loaded either way; a notice is shown if the engine did not initialize
                if (server.isEngineReady()) {
                    // Both branches load the same URL. Only the toast differs.
                    webView.loadUrl("http://localhost:" + EmbeddedServer.PORT + "/");
                } else {
                    // Show activation required message
                    webView.loadUrl("http://localhost:" + EmbeddedServer.PORT + "/");
                    Toast.makeText(this, "Engine not ready — please activate first", Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Back moves through the WebView's page history before leaving the activity.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A stop before the server has bound the port makes it close the port once bound.
        if (server != null) {
            server.stop();
        }
    }
}
