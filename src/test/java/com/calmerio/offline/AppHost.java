package com.calmerio.offline;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calmerio.offline.stubs.ActivationServer;
import com.calmerio.offline.stubs.SyncServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.time.Duration;

/**
 * The start command (see README), not a test: runs the app under Robolectric as its host until the
 * command is stopped. It starts the activation and sync stand-ins on the addresses the build sets,
 * lets Robolectric create the Application and MainActivity on a connected network, and keeps the main looper running with
 * Robolectric's clock following real time.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        new ActivationServer(URI.create(System.getProperty("calmerio.activation_server")).getPort());
        new SyncServer(URI.create(System.getProperty("calmerio.sync_server")).getPort());
        AppTestBase.connectToValidatedNetwork();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String shownUrl = null;
        int shownToasts = 0;
        long last = System.currentTimeMillis();
        while (true) {
            Thread.sleep(100);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url != null && !url.equals(shownUrl)) {
                System.out.println("WebView loaded " + url);
                shownUrl = url;
            }
            if (ShadowToast.shownToastCount() > shownToasts) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
                shownToasts = ShadowToast.shownToastCount();
            }
        }
    }
}
