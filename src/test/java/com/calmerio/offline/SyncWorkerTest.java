/*
 * Runs SyncWorker.doWork directly, outside WorkManager, against a local SyncServer started before
 * each test and stopped after it. The tests cover nothing being sent without activation and the
 * upload of unsynced rows together with a de-identified copy. They also cover resending signed
 * encounters missing from the queue, wiping keys on revocation, web bundle updates with a path
 * check, and APK updates announced by notification.
 */
package com.calmerio.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.calmerio.offline.stubs.SyncServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SyncWorkerTest extends AppTestBase {
    SyncServer server;

    @Before
    public void startSyncServer() throws Exception {
        // Gives Settings.Secure a fixed ANDROID_ID before any sync runs.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        server = new SyncServer(port("calmerio.sync_server"));
    }

    @After
    public void stopSyncServer() {
        server.stop();
    }

    /**
     * Builds the worker with empty input data and Runnable::run as its executor, then calls doWork
     * on the test thread. Its effects are therefore in place when the assertions run.
     */
    static ListenableWorker.Result runSync() {
        return new SyncWorker(app(), new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null)).doWork();
    }

    /**
     * Builds a one-entry archive in memory. Closing the stream at the end of the try block writes
     * the archive's end records before the bytes are taken.
     */
    static byte[] zip(String entry, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    @Test
    public void withoutActivationSyncSendsNothing() {
        // Without keys the worker still reports success, but it posts to neither sync path.
        assertEquals(ListenableWorker.Result.success(), runSync());
        assertTrue(server.received("/api/apk/sync").isEmpty());
        assertTrue(server.received("/api/apk/sync-deidentified").isEmpty());
    }

    @Test
    public void syncUploadsUnsyncedRecordsOnceAndDeidentifiedCopiesHoldNoIdentity() throws Exception {
        storeActivation(KG_KEY);
        EncryptedDbHelper db = new EncryptedDbHelper(app(), DB_KEY);
        // Seeds one provider, one patient and one signed-off encounter, so the upload holds each
        // kind of record.
        db.saveProvider("DR-1", "amina", "x:y", "4321", "Dr Amina", "Hope Clinic", "FAC-001", "Kano", "CHEW");
        db.savePatient("P-0000abcd", "Ada", "Obi", 34, "female", "08012345678", "Kano", "Nassarawa");
        db.saveEncounter("E-1", "P-0000abcd", "DR-1", "fever", "{\"diagnosis\":\"Malaria\",\"severity\":\"moderate\"}",
                "Malaria", "moderate", "Dr Amina", "FAC-001");
        db.signOffEncounter("E-1", "Seen", null, null, null, null, null, "Dr Amina");

        assertEquals(ListenableWorker.Result.success(), runSync());
        JSONObject sent = server.received("/api/apk/sync").get(0);
        assertEquals("P-0000abcd", sent.getJSONArray("patients").getJSONObject(0).getString("patient_id"));
        assertEquals("DR-1", sent.getJSONArray("providers").getJSONObject(0).getString("provider_id"));
        assertEquals("E-1", sent.getJSONArray("encounters").getJSONObject(0).getString("encounter_id"));
        // The de-identified copy keeps the area "Nassarawa" but drops the patient's first name,
        // the phone number and the provider's name.
        String deidentified = server.received("/api/apk/sync-deidentified").get(0).toString();
        assertTrue(deidentified.contains("Nassarawa"));
        assertFalse(deidentified.contains("Ada"));
        assertFalse(deidentified.contains("08012345678"));
        assertFalse(deidentified.contains("Dr Amina"));

        // After the upload the queue is empty, and a second run adds no new /api/apk/sync body.
        assertEquals(0, db.getPendingSyncCount());
        assertEquals(ListenableWorker.Result.success(), runSync());
        assertEquals(1, server.received("/api/apk/sync").size());
    }

    @Test
    public void signedEncountersMissingFromTheQueueAreSentAgain() throws Exception {
        storeActivation(KG_KEY);
        EncryptedDbHelper db = new EncryptedDbHelper(app(), DB_KEY);
        db.saveEncounter("E-2", "P-0000abcd", "DR-1", "cough", "{}", "Pneumonia", "moderate", "Dr A", "FAC-001");
        db.signOffEncounter("E-2", "Seen", null, null, null, null, null, null);
        // As if the app stopped between the sign-off and its queueing
        android.database.sqlite.SQLiteDatabase.openDatabase(app().getDatabasePath("calmerio_secure.db").getPath(),
                null, 0).execSQL("DELETE FROM sync_queue");
        assertEquals(ListenableWorker.Result.success(), runSync());
        assertEquals("E-2", server.received("/api/apk/sync").get(0).getJSONArray("encounters")
                .getJSONObject(0).getString("encounter_id"));
    }

    @Test
    public void aRevokedDeviceLosesItsKeys() throws Exception {
        storeActivation(KG_KEY);
        KeystoreManager keystore = new KeystoreManager(app());
        // Once the server marks this device id revoked, a single sync clears activation and the
        // database key while still reporting success.
        server.revoke(keystore.getDeviceId());
        assertEquals(ListenableWorker.Result.success(), runSync());
        assertFalse(keystore.isActivated());
        assertEquals(null, keystore.getDbKey());
    }

    @Test
    public void aNewerWebBundleIsUnzippedAndServed() throws Exception {
        storeActivation(KG_KEY);
        // The 1.2.0 bundle is unpacked on sync, its version is stored, and the next activity start
        // serves its index.html.
        server.offerWebBundle("1.2.0", zip("index.html", "<p>bundle 1.2.0</p>"));
        runSync();
        assertEquals("1.2.0", new KeystoreManager(app()).getWebVersion());
        startMainActivity();
        assertEquals("<p>bundle 1.2.0</p>", http("GET", "/", null)[1]);
    }

    @Test
    public void aBundleEntryOutsideTheUpdateFolderIsRefused() throws Exception {
        storeActivation(KG_KEY);
        // The entry "../escaped.html" would land directly in files/. It is not written there, and
        // the stored web version stays at 1.0.0.
        server.offerWebBundle("1.2.0", zip("../escaped.html", "<p>outside</p>"));
        runSync();
        assertFalse(new File(app().getFilesDir(), "escaped.html").exists());
        assertEquals("1.0.0", new KeystoreManager(app()).getWebVersion());
    }

    @Test
    public void anOfferedApkIsDownloadedAndAnnouncedThroughTheFileProvider() throws Exception {
        storeActivation(KG_KEY);
        // The downloaded APK reaches the install intent as a FileProvider content URI under
        // updates/calmerio-update.apk, and reading that URI gives back the offered bytes.
        server.offerApk("1.1.0", "apk bytes".getBytes(StandardCharsets.UTF_8));
        runSync();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Calmerio AI Update Available", shadowOf(notification).getContentTitle().toString());
        Intent install = shadowOf(notification.contentIntent).getSavedIntent();
        Uri apk = install.getData();
        assertEquals("content://com.calmerio.offline.fileprovider/updates/calmerio-update.apk", apk.toString());
        try (InputStream in = app().getContentResolver().openInputStream(apk)) {
            assertEquals("apk bytes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
