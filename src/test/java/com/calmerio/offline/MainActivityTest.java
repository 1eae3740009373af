/*
 * Covers the app's start and MainActivity's lifecycle. It checks the periodic sync work scheduled
 * at start, the loading page and warning toast before activation, and the embedded server closing
 * on destroy. It also checks how the server picks the UI page and how back navigation goes through
 * WebView history.
 */
package com.calmerio.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class MainActivityTest extends AppTestBase {
    @Test
    public void appStartSchedulesPeriodicSyncThatRunsWhenConnected() throws Exception {
        // No activity is started here, yet the unique work "calmerio_sync" is already enqueued.
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app());
        List<WorkInfo> work = workManager.getWorkInfosForUniqueWork("calmerio_sync").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        // The WorkSpec is read on another thread because Room refuses queries on the main thread,
        // which is the test's thread.
        WorkSpec spec = CompletableFuture.supplyAsync(() -> workManager.getWorkDatabase().workSpecDao()
                .getWorkSpec(work.get(0).getId().toString())).get();
        assertEquals(SyncWorker.class.getName(), spec.workerClassName);
        assertEquals(TimeUnit.MINUTES.toMillis(15), spec.intervalDuration);
        assertEquals(NetworkType.CONNECTED, spec.constraints.getRequiredNetworkType());

        // Once connected to a validated network, WorkManager runs SyncWorker 15 s after the start
        storeActivation(KG_KEY);
        connectToValidatedNetwork();
        KeystoreManager keystore = new KeystoreManager(app());
        long deadline = System.currentTimeMillis() + 60_000;
        // Each pass sleeps 200 ms and moves Robolectric's clock 1 s until SyncWorker stores a sync
        // time, failing after 60 real seconds.
        while (keystore.getLastSyncEpoch() == 0) {
            if (System.currentTimeMillis() > deadline) fail("SyncWorker never ran");
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void mainScreenShowsLoadingThenLocalServerAndStopsItOnDestroy() throws Exception {
        WebView webView = startMainActivity();
        // Before the server page loads, the WebView shows an inline loading page. With no keys
        // stored, the toast warns and status reports neither activated nor ready.
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("Initializing diagnostic engine"));
        assertEquals("Engine not ready — please activate first", ShadowToast.getTextOfLatestToast());
        JSONObject status = json("GET", "/api/apk/status", null);
        assertFalse(status.getBoolean("activated"));
        assertFalse(status.getBoolean("engine_ready"));

        controller.pause().stop().destroy();
        // Clearing the controller stops destroyActivity in the base class from destroying the
        // activity a second time.
        controller = null;
        // A connection that succeeds means the port is still open; only ConnectException passes.
        try (Socket socket = new Socket("localhost", EmbeddedServer.PORT)) {
            fail("server still listening");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void uiPageIsServedForRootAndUnknownPathsAndAnUpdatedBundleWins() throws Exception {
        startMainActivity();
        Object[] root = http("GET", "/", null);
        assertEquals(200, root[0]);
        assertTrue(((String) root[1]).contains("<title>Calmerio AI</title>"));
        // Unknown paths and a path that climbs with ".." both get the same UI page instead of
        // other files.
        assertEquals(root[1], http("GET", "/patients", null)[1]);
        assertTrue(((String) http("GET", "/../../shared_prefs", null)[1]).contains("<title>Calmerio AI</title>"));

        // A file under files/www_update takes over from the packaged page on the next request,
        // without restarting the activity.
        File update = new File(app().getFilesDir(), "www_update/index.html");
        update.getParentFile().mkdirs();
        Files.write(update.toPath(), "<p>updated bundle</p>".getBytes());
        assertEquals("<p>updated bundle</p>", http("GET", "/", null)[1]);
    }

    @Test
    public void backGoesThroughWebHistoryThenLeaves() throws Exception {
        WebView webView = startMainActivity();
        // Back calls goBack while the WebView has history, and finishes the activity once it has
        // none.
        shadowOf(webView).setCanGoBack(true);
        controller.get().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(controller.get().isFinishing());
        shadowOf(webView).setCanGoBack(false);
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }
}
