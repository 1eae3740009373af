package com.calmerio.offline;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.calmerio.offline.stubs.ActivationServer;
import com.calmerio.offline.stubs.SyncServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The start command (see README), not a test: runs the app under Robolectric as its host until the
 * command is stopped. It starts the activation and sync stand-ins on the addresses the build sets,
 * lets Robolectric create the Application and MainActivity on a connected network, and keeps the
 * main looper running with Robolectric's clock following real time.
 */
public class AppHost extends AppTestBase {
    @Test
    public void run() throws Exception {
        new ActivationServer(port("calmerio.activation_server"));
        new SyncServer(port("calmerio.sync_server"));
        connectToValidatedNetwork();
        WebView webView = startMainActivity();
        System.out.println("WebView loaded " + shadowOf(webView).getLastLoadedUrl());
        int shownToasts = 0;
        long last = System.currentTimeMillis();
        while (true) {
            if (ShadowToast.shownToastCount() > shownToasts) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
                shownToasts = ShadowToast.shownToastCount();
            }
            Thread.sleep(100);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }
}
