/*
 * Runs a periodic background job that, once the device is activated and a database key exists,
 * uploads pending local records to a sync server and acts on the server's heartbeat reply. doWork
 * opens the encrypted database and requeues orphaned encounters. It then posts a stripped-down
 * copy of pending patients and encounters, followed by the full batch of patients, providers and
 * encounters, which are marked synced only on an "ok" reply. The heartbeat reply can clear stored
 * credentials, trigger a web bundle download into www_update, or download an APK and post an
 * install notification. Most failures inside each stage are logged and swallowed; an exception
 * that escapes to doWork, such as one from opening the database or fetching the full-sync batches,
 * makes WorkManager retry.
 */
package com.calmerio.offline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WorkManager worker that runs every 15 minutes.
 *
 * Syncs:
 *   1. Full encounters + patients + providers → /api/apk/sync
 *   2. De-identified encounters and patients → /api/apk/sync-deidentified
 *   3. Device heartbeat (check revocation + update availability)
 *   4. Web bundle OTA updates (if available)
 *
 * Only runs when:
 *   - Device is activated
 *   - Network is connected
 */
public class SyncWorker extends Worker {

    private static final String TAG = "SyncWorker";
    private static final String WORK_NAME = "calmerio_sync";
    private static final String UPDATE_CHANNEL_ID = "calmerio_updates";
    /**
     * Base URL for every upload and the heartbeat. It is read once, when the class loads, from a
     * JVM system property, and falls back to the default when the property is unset.
     */
    private static final String SERVER_URL =
        System.getProperty("calmerio.sync_server", "https://sync-server.example");
    /**
     * Per-table cap on rows fetched in one run. Patients, providers and encounters can each
     * contribute up to 50, so one full sync posts at most 150 items, and any rows beyond that wait
     * for a later run.
     */
    private static final int SYNC_BATCH_SIZE = 50;

    public SyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Returns success when the device is not activated or has no key, so WorkManager waits for the
     * next period instead of retrying. Only an exception that escapes every stage returns retry.
     */
    @NonNull
    @Override
    public Result doWork() {
        Log.i(TAG, "Sync worker started");

        try {
            // A fresh KeystoreManager is built on each run, and every stage reads the device and
            // license identity through this one instance.
            KeystoreManager ks = new KeystoreManager(getApplicationContext());
            if (!ks.isActivated()) {
                Log.w(TAG, "Not activated — skipping sync");
                return Result.success();
            }

            String dbKey = ks.getDbKey();
            if (dbKey == null) {
                Log.w(TAG, "No DB key — skipping sync");
                return Result.success();
            }

            // All stages share this single helper, which is closed just before success is
            // returned.
            EncryptedDbHelper db = new EncryptedDbHelper(getApplicationContext(), dbKey);

            // Re-queue orphaned encounters
            db.requeueOrphanedEncounters();

            // 2. De-identified sync → /api/apk/sync-deidentified, before the full sync marks the
            // items synced
            syncDeidentified(ks, db);

            // 1. Full sync: encounters + patients + providers → /api/apk/sync
            int totalSynced = syncAllData(ks, db);

            // 3. Heartbeat
            sendHeartbeat(ks, db);

            // Update last sync time, unless the full sync failed
            if (totalSynced >= 0) ks.setLastSyncEpoch(System.currentTimeMillis() / 1000);

            // totalSynced is -1 when the full sync failed, so in that case the log shows -1 rather
            // than a count.
            Log.i(TAG, "Sync complete: " + totalSynced + " total items uploaded");
            db.closeDb();
            return Result.success();

        } catch (Exception e) {
            Log.e(TAG, "Sync failed: " + e.getMessage());
            return Result.retry();
        }
    }

    // ── 1. Full data sync (encounters + patients + providers) ───

    private int syncAllData(KeystoreManager ks, EncryptedDbHelper db) {
        // These three fetches sit outside the try below, so a database error here propagates to
        // doWork and causes a retry rather than the -1 result.
        List<JSONObject> patients = db.getUnsyncedPatients(SYNC_BATCH_SIZE);
        List<JSONObject> providers = db.getUnsyncedProviders(SYNC_BATCH_SIZE);
        List<JSONObject> encounters = db.getPendingSyncItems(SYNC_BATCH_SIZE);

        // Returning 0 rather than -1 lets doWork still record the sync time when nothing was
        // pending.
        if (patients.isEmpty() && providers.isEmpty() && encounters.isEmpty()) {
            Log.i(TAG, "No pending data to sync");
            return 0;
        }

        try {
            JSONObject body = new JSONObject();
            body.put("device_id", ks.getDeviceId());
            body.put("license_id", ks.getLicenseId());

            JSONArray patientArray = new JSONArray();
            List<String> patientIds = new ArrayList<>();
            for (JSONObject p : patients) {
                patientArray.put(p);
                // getString throws if a row lacks patient_id; the catch below then fails the whole
                // batch with -1.
                patientIds.add(p.getString("patient_id"));
            }
            body.put("patients", patientArray);

            JSONArray providerArray = new JSONArray();
            List<String> providerIds = new ArrayList<>();
            for (JSONObject p : providers) {
                providerArray.put(p);
                providerIds.add(p.getString("provider_id"));
            }
            body.put("providers", providerArray);

            JSONArray encArray = new JSONArray();
            List<Integer> encIds = new ArrayList<>();
            for (JSONObject e : encounters) {
                encArray.put(e);
                // The collected queue_id values are what markSynced receives. A missing or
                // non-integer queue_id aborts the batch the same way.
                encIds.add(e.getInt("queue_id"));
            }
            body.put("encounters", encArray);

            // POST to server
            String response = httpPost(SERVER_URL + "/api/apk/sync", body.toString());
            // A reply that is not JSON throws here and yields -1. httpPost has already thrown for
            // any status of 300 or above.
            JSONObject result = new JSONObject(response);

            // Rows are marked synced only when the body's status is exactly "ok"; any other status
            // falls through to -1 and leaves everything pending for the next run. Example: if 3
            // patients, 0 providers and 5 encounters are accepted, the method returns 8.
            if ("ok".equals(result.optString("status"))) {
                if (!patientIds.isEmpty()) {
                    db.markPatientsSynced(patientIds);
                    Log.i(TAG, "Synced " + patientIds.size() + " patients");
                }
                if (!providerIds.isEmpty()) {
                    db.markProvidersSynced(providerIds);
                    Log.i(TAG, "Synced " + providerIds.size() + " providers");
                }
                if (!encIds.isEmpty()) {
                    db.markSynced(encIds);
                    Log.i(TAG, "Synced " + encIds.size() + " encounters");
                }
                return patientIds.size() + providerIds.size() + encIds.size();
            }

        } catch (Exception e) {
            // Any exception in building, posting or parsing lands here and yields -1. doWork then
            // skips updating the last-sync time but still returns success.
            Log.e(TAG, "Data sync failed: " + e.getMessage());
        }
        return -1;
    }

    // ── 2. De-identified sync ───────────────────────────────────

    private void syncDeidentified(KeystoreManager ks, EncryptedDbHelper db) {
        try {
            // Fetches pending encounters and unsynced patients with the same batch size the full
            // sync uses. Nothing here marks rows synced, so the full sync sees them again.
            // Providers are not sent on this path.
            List<JSONObject> encounters = db.getPendingSyncItems(SYNC_BATCH_SIZE);
            List<JSONObject> patients = db.getUnsyncedPatients(SYNC_BATCH_SIZE);

            if (encounters.isEmpty() && patients.isEmpty()) return;

            JSONObject body = new JSONObject();
            body.put("device_id", ks.getDeviceId());
            // Sends the clinic id under facility_id and omits license_id, unlike the full-sync
            // body.
            body.put("facility_id", ks.getClinicId());

            // De-identified patients: age, sex, state, lga only
            JSONArray patientArray = new JSONArray();
            for (JSONObject p : patients) {
                JSONObject deidPatient = new JSONObject();
                // Missing fields default to 0 or an empty string rather than being left out, so
                // each patient object has the same five keys.
                deidPatient.put("patient_id", p.optString("patient_id"));
                deidPatient.put("age", p.optInt("age", 0));
                deidPatient.put("sex", p.optString("sex", ""));
                deidPatient.put("state", p.optString("state", ""));
                deidPatient.put("lga", p.optString("lga", ""));
                patientArray.put(deidPatient);
            }
            body.put("patients", patientArray);

            // De-identified encounters: keep only clinical fields of the payload
            JSONArray encArray = new JSONArray();
            for (JSONObject e : encounters) {
                JSONObject deidEnc = new JSONObject();
                // optString yields an empty string for absent keys, so every encounter object
                // carries all five top-level fields.
                deidEnc.put("encounter_id", e.optString("encounter_id"));
                deidEnc.put("patient_id", e.optString("patient_id"));
                deidEnc.put("provider_id", e.optString("provider_id"));
                deidEnc.put("complaint", e.optString("complaint"));
                deidEnc.put("diagnosis", e.optString("diagnosis"));

                // Parse payload, extract only clinical data
                String payloadStr = e.optString("payload", "");
                // An empty or absent payload skips this block, so that encounter is sent with no
                // payload key at all.
                if (!payloadStr.isEmpty()) {
                    try {
                        // Only the six listed keys are copied, each keeping its original JSON
                        // type. The result is re-serialised to a string, matching the string form
                        // read from the row.
                        JSONObject payload = new JSONObject(payloadStr);
                        JSONObject clinical = new JSONObject();
                        if (payload.has("top_diagnoses"))         clinical.put("top_diagnoses", payload.get("top_diagnoses"));
                        if (payload.has("matched_symptoms"))      clinical.put("matched_symptoms", payload.get("matched_symptoms"));
                        if (payload.has("severity"))              clinical.put("severity", payload.get("severity"));
                        if (payload.has("referral_needed"))       clinical.put("referral_needed", payload.get("referral_needed"));
                        if (payload.has("danger_signs_detected")) clinical.put("danger_signs_detected", payload.get("danger_signs_detected"));
                        if (payload.has("elapsed_ms"))            clinical.put("elapsed_ms", payload.get("elapsed_ms"));
                        deidEnc.put("payload", clinical.toString());
                    } catch (Exception payloadEx) {
                        // If the payload is not valid JSON, the encounter is still sent, just
                        // without a payload field.
                        Log.w(TAG, "Could not strip payload PII: " + payloadEx.getMessage());
                    }
                }

                encArray.put(deidEnc);
            }
            body.put("encounters", encArray);

            String response = httpPost(SERVER_URL + "/api/apk/sync-deidentified", body.toString());
            JSONObject result = new JSONObject(response);

            // Either outcome is only logged. A rejected upload here does not stop the full sync
            // that follows.
            if ("ok".equals(result.optString("status"))) {
                // Don't mark de-identified items as synced separately —
                // they are synced as part of the main sync that follows.
                Log.i(TAG, "Deidentified sync: " + encArray.length() + " encounters, " + patientArray.length() + " patients");
            } else {
                Log.w(TAG, "Deidentified sync returned: " + result.optString("status"));
            }

        } catch (Exception e) {
            // Any exception, including an HTTP error thrown by httpPost, is swallowed so doWork
            // carries on to the full sync.
            Log.w(TAG, "Deidentified sync failed (non-fatal): " + e.getMessage());
        }
    }

    // ── 3. Heartbeat ────────────────────────────────────────────

    private void sendHeartbeat(KeystoreManager ks, EncryptedDbHelper db) {
        try {
            JSONObject body = new JSONObject();
            body.put("device_id", ks.getDeviceId());
            body.put("license_id", ks.getLicenseId());
            // This is the epoch stored by an earlier run, because doWork updates it only after the
            // heartbeat returns.
            body.put("last_sync", ks.getLastSyncEpoch());
            body.put("encounter_count", db.getEncounterCount());
            body.put("app_version", "1.0.0");

            String response = httpPost(SERVER_URL + "/api/apk/heartbeat", body.toString());
            JSONObject result = new JSONObject(response);

            // A "revoked" status clears all keystore data and returns early, so both update checks
            // below are skipped.
            if ("revoked".equals(result.optString("status"))) {
                Log.w(TAG, "Device has been revoked by server!");
                ks.clearAll();
                return;
            }

            // ── Web bundle OTA update ─────────────────────────────
            String latestWebVersion = result.optString("web_version", "1.0.0");
            String currentWebVersion = ks.getWebVersion();
            if (isNewerVersion(currentWebVersion, latestWebVersion)) {
                String bundleUrl = result.optString("web_bundle_url", "");
                if (!bundleUrl.isEmpty()) {
                    Log.i(TAG, "Web update available: " + currentWebVersion + " → " + latestWebVersion);
                    if (downloadWebBundle(bundleUrl)) {
                        // The new version is stored only after download and extraction both
                        // succeed, so a failed attempt is tried again on the next heartbeat.
                        ks.setWebVersion(latestWebVersion);
                        Log.i(TAG, "✅ Web bundle updated to " + latestWebVersion);
                    }
                }
            }

            // ── APK auto-update ───────────────────────────────────
            if (result.optBoolean("update_available")) {
                String downloadUrl = result.optString("download_url", "");
                String apkVersion = result.optString("apk_version", "");
                if (!downloadUrl.isEmpty()) {
                    Log.i(TAG, "APK update available: " + apkVersion);
                    File apkFile = downloadApk(downloadUrl);
                    if (apkFile != null) {
                        showUpdateNotification(apkFile, apkVersion);
                    }
                }
            }

        } catch (Exception e) {
            Log.w(TAG, "Heartbeat failed (non-critical): " + e.getMessage());
        }
    }

    // ── Version comparison ──────────────────────────────────────

    private boolean isNewerVersion(String current, String candidate) {
        try {
            String[] cur = current.split("\\.");
            String[] cand = candidate.split("\\.");
            for (int i = 0; i < Math.max(cur.length, cand.length); i++) {
                int c = i < cur.length ? Integer.parseInt(cur[i]) : 0;
                int n = i < cand.length ? Integer.parseInt(cand[i]) : 0;
                if (n > c) return true;
                if (n < c) return false;
            }
        } catch (NumberFormatException e) {
            Log.w(TAG, "Version parse error: " + e.getMessage());
        }
        return false;
    }

    // ── Web bundle download & extraction ────────────────────────

    private boolean downloadWebBundle(String bundleUrl) {
        // Downloads the zip into the cache dir, then replaces files/www_update with its contents.
        // Returns true only if both steps finish.
        try {
            File wwwUpdate = new File(getApplicationContext().getFilesDir(), "www_update");
            File zipFile = new File(getApplicationContext().getCacheDir(), "web_bundle.zip");

            // Download zip
            HttpURLConnection conn = (HttpURLConnection) new URL(bundleUrl).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);

            // Any status other than 200 returns false before www_update is touched, so the
            // previous extraction stays in place.
            if (conn.getResponseCode() != 200) {
                Log.w(TAG, "Web bundle download failed: HTTP " + conn.getResponseCode());
                return false;
            }

            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(zipFile)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
            }

            // Extract to www_update/
            if (wwwUpdate.exists()) deleteRecursive(wwwUpdate);
            wwwUpdate.mkdirs();

            // Canonical paths resolve ".." and symlinks, so the check below compares real
            // locations. basePrefix ends in a separator so that a sibling such as www_update2
            // cannot pass the startsWith test.
            String baseDir = wwwUpdate.getCanonicalPath();
            String basePrefix = baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator;

            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    File outFile = new File(wwwUpdate, entry.getName());
                    String outPath = outFile.getCanonicalPath();
                    // An entry named "../x" resolves to a sibling of www_update and matches
                    // neither the base nor the prefix, so it throws. The catch then returns false,
                    // and entries already written stay on disk.
                    if (!outPath.equals(baseDir) && !outPath.startsWith(basePrefix)) {
                        throw new IOException("Zip entry outside target directory: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        outFile.mkdirs();
                    } else {
                        // Parent directories are created here because a file entry can appear
                        // without a preceding directory entry.
                        outFile.getParentFile().mkdirs();
                        try (FileOutputStream out = new FileOutputStream(outFile)) {
                            byte[] buf = new byte[4096];
                            int len;
                            while ((len = zis.read(buf)) != -1) out.write(buf, 0, len);
                        }
                    }
                    zis.closeEntry();
                }
            }

            // The zip is removed only on success. On failure it stays in the cache until the next
            // download overwrites it.
            zipFile.delete();
            Log.i(TAG, "Web bundle extracted to " + wwwUpdate.getAbsolutePath());
            return true;

        } catch (Exception e) {
            Log.e(TAG, "Web bundle update failed: " + e.getMessage());
            return false;
        }
    }

    // ── APK download ────────────────────────────────────────────

    private File downloadApk(String downloadUrl) {
        try {
            // showUpdateNotification turns this path into a content URI through FileProvider,
            // which throws if the cache dir is not among the provider's configured paths.
            File apkFile = new File(getApplicationContext().getCacheDir(), "calmerio-update.apk");

            HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
            conn.setConnectTimeout(30000);
            // Reads may stall for up to 120 seconds, twice the web bundle's limit. Any status
            // other than 200, or any exception, returns null, and then no notification is shown.
            conn.setReadTimeout(120000);

            if (conn.getResponseCode() != 200) {
                Log.w(TAG, "APK download failed: HTTP " + conn.getResponseCode());
                return null;
            }

            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(apkFile)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
            }

            Log.i(TAG, "APK downloaded: " + apkFile.length() + " bytes");
            return apkFile;
        } catch (Exception e) {
            Log.e(TAG, "APK download failed: " + e.getMessage());
            return null;
        }
    }

    // ── Notification ────────────────────────────────────────────

    private void showUpdateNotification(File apkFile, String version) {
        Context ctx = getApplicationContext();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26 onward. Creating the same id on each call
        // updates the existing channel rather than adding another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                UPDATE_CHANNEL_ID, "App Updates", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Notifications for Calmerio AI app updates");
            nm.createNotificationChannel(ch);
        }

        Uri apkUri = FileProvider.getUriForFile(ctx,
            ctx.getPackageName() + ".fileprovider", apkFile);
        // ACTION_VIEW with the package-archive MIME type opens the system installer.
        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI, and NEW_TASK is
        // needed because the activity is started from outside an activity.
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // FLAG_IMMUTABLE is required for apps targeting Android 12 and later. Reusing request code
        // 0 with FLAG_UPDATE_CURRENT updates the existing pending intent rather than creating a
        // second one.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, installIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notif = new NotificationCompat.Builder(ctx, UPDATE_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Calmerio AI Update Available")
            .setContentText("Version " + version + " is ready to install. Tap to update.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi);

        // With the fixed id 1001, a later update notification replaces this one instead of
        // stacking beside it.
        nm.notify(1001, notif.build());
        Log.i(TAG, "Update notification shown for v" + version);
    }

    // ── Helpers ──────────────────────────────────────────────────

    private void deleteRecursive(File file) {
        // Children are deleted first because File.delete fails on a non-empty directory. listFiles
        // returns null on an I/O error, and that case is skipped.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) for (File c : children) deleteRecursive(c);
        }
        file.delete();
    }

    /**
     * Posts the JSON as UTF-8 and returns the whole body with its line breaks removed, since
     * readLine strips them. Example: a two-line reply {"a":1,\n"b":2} comes back as {"a":1,"b":2}.
     */
    private String httpPost(String urlStr, String json) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conn.setDoOutput(true);
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);

        try (OutputStream os = conn.getOutputStream()) {
            os.write(json.getBytes(StandardCharsets.UTF_8));
        }

        // getResponseCode sends the request and blocks until the headers arrive, so the timeouts
        // set above apply from this point.
        int code = conn.getResponseCode();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
            code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream()));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) sb.append(line);
        reader.close();

        // The status is checked after reading, so the server's error body goes into the exception
        // message that callers log.
        if (code >= 300) {
            throw new Exception("HTTP " + code + ": " + sb);
        }
        return sb.toString();
    }

    // ── Schedule the worker ─────────────────────────────────────

    public static void schedule(Context context) {
        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();

        // Fifteen minutes is WorkManager's minimum periodic interval, so this is the shortest
        // period allowed. The 15-second initial delay applies only to the first run.
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(
            SyncWorker.class, 15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .setInitialDelay(15, TimeUnit.SECONDS)
            .build();

        // KEEP leaves an already-enqueued job with this name untouched, so calling schedule on
        // every app start neither resets the period nor replaces the request.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, work);

        Log.i(TAG, "Sync worker scheduled (every 15 min when connected)");
    }
}
