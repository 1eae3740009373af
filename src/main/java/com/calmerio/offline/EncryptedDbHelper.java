/*
 * Stores providers, patients, encounters and a sync queue in a SQLCipher-encrypted SQLite database
 * opened with the key given at construction, and hands rows back as JSON objects. Saving or
 * signing off an encounter keeps at most one sync_queue row per encounter. A sync caller reads
 * pending rows with getPendingSyncItems and then passes their queue ids to markSynced, which flags
 * the encounter synced and deletes the row. Patients and providers skip the queue and use their
 * own synced flag, read by getUnsyncedPatients/getUnsyncedProviders and set by
 * markPatientsSynced/markProvidersSynced. The data methods share one lazily opened writable
 * connection obtained through getDb.
 */
package com.calmerio.offline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SQLiteOpenHelper runs onCreate for a new file and onUpgrade when the stored version is below
 * DB_VERSION; every other method reads and writes through the cached connection from getDb.
 */
public class EncryptedDbHelper extends SQLiteOpenHelper {

    private static final String TAG = "EncryptedDb";
    private static final String DB_NAME = "calmerio_secure.db";
    /**
     * Raising this runs onUpgrade on existing files with their stored version as oldVersion. A new
     * step needs its own `if (oldVersion < n)` block, and onCreate must build the same final
     * schema, because a fresh install runs onCreate only and never onUpgrade.
     */
    private static final int DB_VERSION = 6;
    private final String dbKey;
    /**
     * Null until the first getDb call; closeDb closes it without nulling it, and getDb then sees
     * it is not open and reopens it.
     */
    private SQLiteDatabase db;

    public EncryptedDbHelper(Context context, String dbKey) {
        // dbKey is the SQLCipher key. A different value for the same file will not open the
        // existing database.
        super(context, DB_NAME, dbKey, null, DB_VERSION, 0, null, null, true);
        this.dbKey = dbKey;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // username is UNIQUE, so saving a provider whose username belongs to a row with a
        // different id makes saveProvider's CONFLICT_REPLACE delete that older row.
        db.execSQL("CREATE TABLE IF NOT EXISTS providers ("
                + "id TEXT PRIMARY KEY,"
                + "username TEXT UNIQUE,"
                + "password_hash TEXT,"
                + "recovery_pin TEXT,"
                + "name TEXT,"
                + "facility TEXT,"
                + "facility_id TEXT,"
                + "state TEXT,"
                + "cadre TEXT DEFAULT 'CHEW',"
                + "role TEXT DEFAULT 'doctor',"
                + "synced INTEGER DEFAULT 0,"
                + "created_at TEXT DEFAULT (datetime('now')),"
                + "updated_at TEXT DEFAULT (datetime('now'))"
                + ");");

        // Rows are keyed by the caller-supplied id; savePatient replaces the whole row on a repeat
        // id.
        db.execSQL("CREATE TABLE IF NOT EXISTS patients ("
                + "id TEXT PRIMARY KEY,"
                + "first_name TEXT,"
                + "last_name TEXT,"
                + "age INTEGER,"
                + "sex TEXT,"
                + "phone TEXT,"
                + "state TEXT,"
                + "lga TEXT,"
                + "synced INTEGER DEFAULT 0,"
                + "created_at TEXT DEFAULT (datetime('now')),"
                + "updated_at TEXT DEFAULT (datetime('now'))"
                + ")");

        // signed_off and synced are 0/1 flags; requeueOrphanedEncounters and cursorToEncounter
        // read them as integers.
        db.execSQL("CREATE TABLE IF NOT EXISTS encounters ("
                + "id TEXT PRIMARY KEY,"
                + "patient_id TEXT,"
                + "provider_id TEXT,"
                + "complaint TEXT,"
                + "result_json TEXT,"
                + "diagnosis TEXT,"
                + "severity TEXT,"
                + "provider_name TEXT,"
                + "clinic_id TEXT,"
                + "doctor_note TEXT,"
                + "soap_assessment TEXT,"
                + "soap_plan TEXT,"
                + "working_dx_json TEXT,"
                + "selected_treatment_json TEXT,"
                + "follow_up_json TEXT,"
                + "signed_by TEXT,"
                + "created_at TEXT DEFAULT (datetime('now')),"
                + "signed_off INTEGER DEFAULT 0,"
                + "synced INTEGER DEFAULT 0,"
                + "FOREIGN KEY(patient_id) REFERENCES patients(id)"
                + ");");

        // The AUTOINCREMENT id is the queue_id given to callers and later passed to markSynced;
        // created_at sets the order in which getPendingSyncItems returns rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS sync_queue ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "encounter_id TEXT,"
                + "payload TEXT,"
                + "created_at TEXT DEFAULT (datetime('now')),"
                + "attempts INTEGER DEFAULT 0,"
                + "FOREIGN KEY(encounter_id) REFERENCES encounters(id)"
                + ")");

        Log.i(TAG, "Database tables created (v6)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Migrate data instead of dropping tables — never lose encounters or patients
        if (oldVersion < 2) {
            // Add providers table for v2
            db.execSQL("CREATE TABLE IF NOT EXISTS providers ("
                    + "id TEXT PRIMARY KEY,"
                    + "name TEXT,"
                    + "facility TEXT,"
                    + "facility_id TEXT,"
                    + "state TEXT,"
                    + "role TEXT DEFAULT 'doctor',"
                    + "created_at TEXT DEFAULT (datetime('now')),"
                    + "updated_at TEXT DEFAULT (datetime('now'))"
                    + ")");
            // Add doctor_note column to encounters if it doesn't exist
            try {
                // SQLite has no ADD COLUMN IF NOT EXISTS, so a duplicate-column error is swallowed
                // here, which lets this step run on a table that already has the column.
                db.execSQL("ALTER TABLE encounters ADD COLUMN doctor_note TEXT");
            } catch (Exception ignored) {}
            // Add state/lga columns to patients if they don't exist
            try {
                db.execSQL("ALTER TABLE patients ADD COLUMN state TEXT");
                db.execSQL("ALTER TABLE patients ADD COLUMN lga TEXT");
            } catch (Exception ignored) {}
            Log.i(TAG, "Database upgraded to v2");
        }
        // The blocks are cumulative and run in order: a version 1 file passes through every step
        // from <2 to <6, and a version 5 file runs only the last one.
        if (oldVersion < 3) {
            // Add synced column to providers and patients
            try {
                db.execSQL("ALTER TABLE patients ADD COLUMN synced INTEGER DEFAULT 0");
            } catch (Exception ignored) {}
            try {
                db.execSQL("ALTER TABLE providers ADD COLUMN synced INTEGER DEFAULT 0");
            } catch (Exception ignored) {}
            Log.i(TAG, "Database upgraded to v3 (synced columns)");
        }
        if (oldVersion < 4) {
            // Add auth columns to providers table
            try { db.execSQL("ALTER TABLE providers ADD COLUMN username TEXT"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE providers ADD COLUMN password_hash TEXT"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE providers ADD COLUMN recovery_pin TEXT"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE providers ADD COLUMN cadre TEXT DEFAULT 'CHEW'"); } catch (Exception ignored) {}
            // The unique index builds even on a table that already has rows, because the username
            // column added just above holds NULL in every existing row and SQLite's UNIQUE allows
            // repeated NULLs.
            try { db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_providers_username ON providers(username)"); } catch (Exception ignored) {}
            Log.i(TAG, "Database upgraded to v4 (auth columns)");
        }
        if (oldVersion < 5) {
            // Add sign-off clinical fields to encounters table
            try { db.execSQL("ALTER TABLE encounters ADD COLUMN soap_assessment TEXT"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE encounters ADD COLUMN soap_plan TEXT"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE encounters ADD COLUMN working_dx_json TEXT"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE encounters ADD COLUMN selected_treatment_json TEXT"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE encounters ADD COLUMN follow_up_json TEXT"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE encounters ADD COLUMN signed_by TEXT"); } catch (Exception ignored) {}
            Log.i(TAG, "Database upgraded to v5 (sign-off clinical fields)");
        }
        if (oldVersion < 6) {
            // Canonical provider_id on encounters (older rows had only provider_name)
            try {
                db.execSQL("ALTER TABLE encounters ADD COLUMN provider_id TEXT");
            } catch (Exception ignored) {}
            try {
                // Matches by display name. With no matching provider the subquery yields NULL and
                // provider_id stays NULL. With two providers of the same name, LIMIT 1 without
                // ORDER BY picks either one.
                db.execSQL("UPDATE encounters SET provider_id = (SELECT p.id FROM providers p "
                        + "WHERE p.name = encounters.provider_name LIMIT 1) WHERE provider_id IS NULL");
            } catch (Exception e) {
                Log.w(TAG, "Backfill provider_id: " + e.getMessage());
            }
            Log.i(TAG, "Database upgraded to v6 (provider_id on encounters)");
        }
    }

    /**
     * Every public data method goes through here, so a connection closed by closeDb is reopened on
     * the next call.
     */
    private SQLiteDatabase getDb() {
        if (db == null || !db.isOpen()) {
            db = getWritableDatabase();
        }
        return db;
    }

    // --- Provider Authentication ---

    public void saveProvider(String providerId, String username, String passwordHash,
                             String recoveryPin, String name, String facilityName,
                             String facilityId, String state, String cadre) {
        // The replacing insert deletes and rewrites the whole row, so columns not put here (role,
        // synced, created_at) go back to their defaults. Re-saving a provider therefore sets
        // synced to 0 and role to 'doctor'.
        ContentValues values = new ContentValues();
        values.put("id", providerId);
        values.put("username", username);
        values.put("password_hash", passwordHash);
        values.put("recovery_pin", recoveryPin);
        values.put("name", name);
        values.put("facility", facilityName);
        values.put("facility_id", facilityId);
        values.put("state", state);
        // The fallback is needed because putting a null value stores NULL, which the column
        // default would not replace.
        values.put("cadre", cadre != null ? cadre : "CHEW");
        values.put("updated_at", now());
        getDb().insertWithOnConflict("providers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        Log.i(TAG, "Provider registered: " + username + " (" + name + ")");
    }

    /**
     * Returns null both when no row matches and when the query throws. The id and facility columns
     * come back under the keys provider_id and facility_name, and NULL columns come back as ""
     * through getString.
     */
    public JSONObject getProviderByUsername(String username) {
        try {
            Cursor c = getDb().rawQuery(
                    "SELECT * FROM providers WHERE username = ? LIMIT 1",
                    new String[]{username});
            JSONObject result = null;
            if (c.moveToFirst()) {
                result = new JSONObject();
                result.put("provider_id", getString(c, "id"));
                result.put("username", getString(c, "username"));
                result.put("password_hash", getString(c, "password_hash"));
                result.put("recovery_pin", getString(c, "recovery_pin"));
                result.put("name", getString(c, "name"));
                result.put("facility_name", getString(c, "facility"));
                result.put("facility_id", getString(c, "facility_id"));
                result.put("state", getString(c, "state"));
                result.put("cadre", getString(c, "cadre"));
                result.put("role", getString(c, "role"));
            }
            c.close();
            return result;
        } catch (Exception e) {
            Log.w(TAG, "Error looking up provider: " + e.getMessage());
            return null;
        }
    }

    /**
     * Any exception also yields false, the same answer as for an unused name.
     */
    public boolean isUsernameTaken(String username) {
        try {
            Cursor c = getDb().rawQuery(
                    "SELECT COUNT(*) FROM providers WHERE username = ?",
                    new String[]{username});
            int count = 0;
            if (c.moveToFirst()) count = c.getInt(0);
            c.close();
            return count > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns false when no row has that username. Only the hash and updated_at change; synced is
     * left as it was.
     */
    public boolean updateProviderPassword(String username, String newHash) {
        ContentValues values = new ContentValues();
        values.put("password_hash", newHash);
        values.put("updated_at", now());
        int rows = getDb().update("providers", values, "username = ?", new String[]{username});
        return rows > 0;
    }

    /**
     * Leaves out the credential columns. updated_at is compared as text, so the order depends on
     * the stored string format.
     */
    public JSONArray getAllProviders() {
        JSONArray results = new JSONArray();
        try {
            Cursor c = getDb().rawQuery(
                    "SELECT * FROM providers ORDER BY updated_at DESC", null);
            while (c.moveToNext()) {
                JSONObject p = new JSONObject();
                p.put("provider_id", getString(c, "id"));
                p.put("name", getString(c, "name"));
                p.put("facility_name", getString(c, "facility"));
                p.put("facility_id", getString(c, "facility_id"));
                p.put("state", getString(c, "state"));
                p.put("role", getString(c, "role"));
                results.put(p);
            }
            c.close();
        } catch (Exception e) {
            Log.w(TAG, "Error reading providers: " + e.getMessage());
        }
        return results;
    }

    // --- Patient CRUD ---

    public void savePatient(String id, String firstName, String lastName,
                           int age, String sex, String phone, String state, String lga) {
        // Exceptions are logged and swallowed, so callers get no signal that a save failed.
        Log.i(TAG, "savePatient called: id=" + id + ", name=" + firstName + " " + lastName);
        try {
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("first_name", firstName);
            values.put("last_name", lastName);
            values.put("age", age);
            values.put("sex", sex);
            values.put("phone", phone);
            // Leaving state or lga out does not keep the old value: the replacing insert below
            // rewrites the row, so an omitted column becomes NULL. Re-saving also resets synced to
            // 0 and created_at to the time of the save.
            if (state != null && !state.isEmpty()) values.put("state", state);
            if (lga != null && !lga.isEmpty()) values.put("lga", lga);
            values.put("updated_at", now());
            long result = getDb().insertWithOnConflict("patients", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // This extra COUNT query runs on every save and serves only the log line.
            int count = getPatientCount();
            Log.i(TAG, "savePatient result: " + result + ", total patients: " + count);
        } catch (Exception e) {
            Log.e(TAG, "savePatient FAILED: " + e.getMessage(), e);
        }
    }

    /**
     * Each row also costs one encounter query inside cursorToPatient, so N patients means N+1
     * queries.
     */
    public JSONArray getAllPatients() {
        JSONArray results = new JSONArray();
        try {
            Log.i(TAG, "getAllPatients called, db=" + (getDb() != null ? "OK" : "NULL"));
            Cursor c = getDb().rawQuery(
                    "SELECT * FROM patients ORDER BY updated_at DESC", null);
            Log.i(TAG, "getAllPatients cursor count: " + c.getCount());
            while (c.moveToNext()) {
                results.put(cursorToPatient(c));
            }
            c.close();
            Log.i(TAG, "getAllPatients returning " + results.length() + " patients");
        } catch (Exception e) {
            Log.e(TAG, "getAllPatients FAILED: " + e.getMessage(), e);
        }
        return results;
    }

    /**
     * Null when the id is unknown or the read fails.
     */
    public JSONObject getPatientById(String patientId) {
        try {
            Cursor c = getDb().rawQuery(
                    "SELECT * FROM patients WHERE id = ?", new String[]{patientId});
            JSONObject result = null;
            if (c.moveToFirst()) {
                result = cursorToPatient(c);
            }
            c.close();
            return result;
        } catch (Exception e) {
            Log.w(TAG, "Error reading patient: " + e.getMessage());
            return null;
        }
    }

    public int getPatientCount() {
        try {
            Cursor c = getDb().rawQuery("SELECT COUNT(*) FROM patients", null);
            int count = 0;
            if (c.moveToFirst()) count = c.getInt(0);
            c.close();
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    // --- Encounter CRUD ---

    public void saveEncounter(String id, String patientId, String providerId,
                             String complaint, String resultJson, String diagnosis,
                             String severity, String providerName, String clinicId) {
        // synced is set to 0 on every save, so editing an already synced encounter makes it
        // pending again.
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("patient_id", patientId);
        values.put("provider_id", providerId);
        values.put("complaint", complaint);
        values.put("result_json", resultJson);
        values.put("diagnosis", diagnosis);
        values.put("severity", severity);
        values.put("provider_name", providerName);
        values.put("clinic_id", clinicId);
        values.put("synced", 0);
        // Re-saving updates the row in place, so sign-off, the doctor's note, the SOAP and JSON
        // fields and created_at are kept; only a new id inserts.
        if (getDb().update("encounters", values, "id = ?", new String[]{id}) == 0) {
            // On a fresh insert the unset columns take their defaults: signed_off 0 and created_at
            // as the current UTC time.
            getDb().insert("encounters", null, values);
        }

        // Add to sync queue
        queueForSync(id, resultJson);
    }

    /**
     * doctor_note is always written, so passing null clears an existing note. The other clinical
     * fields are written only when non-null, so null keeps their stored value.
     */
    public void signOffEncounter(String id, String doctorNote,
                                 String soapAssessment, String soapPlan,
                                 String workingDxJson, String selectedTreatmentJson,
                                 String followUpJson, String signedBy) {
        ContentValues values = new ContentValues();
        values.put("signed_off", 1);
        values.put("doctor_note", doctorNote);
        if (soapAssessment != null) values.put("soap_assessment", soapAssessment);
        if (soapPlan != null) values.put("soap_plan", soapPlan);
        if (workingDxJson != null) values.put("working_dx_json", workingDxJson);
        if (selectedTreatmentJson != null) values.put("selected_treatment_json", selectedTreatmentJson);
        if (followUpJson != null) values.put("follow_up_json", followUpJson);
        if (signedBy != null) values.put("signed_by", signedBy);
        values.put("synced", 0);
        // Zero rows means the id is unknown; in that case nothing is queued.
        int updated = getDb().update("encounters", values, "id = ?", new String[]{id});
        Log.i(TAG, "signOffEncounter: " + id + ", rows updated: " + updated);

        // Re-queue the signed encounter for sync with its full record as payload
        if (updated > 0) {
            try {
                Cursor c = getDb().rawQuery(
                        "SELECT * FROM encounters WHERE id = ?",
                        new String[]{id});
                if (c.moveToFirst()) {
                    // Payload is the full encounter JSON, and signed_off is replaced by boolean
                    // true in place of the integer 1. This replaces any queue row saveEncounter
                    // made with the raw result JSON. A later saveEncounter call replaces it the
                    // other way round.
                    JSONObject enc = cursorToEncounter(c);
                    enc.put("signed_off", true);
                    queueForSync(id, enc.toString());
                    Log.i(TAG, "Re-queued signed encounter for sync: " + id);
                }
                c.close();
            } catch (Exception e) {
                Log.w(TAG, "Failed to re-queue signed encounter: " + e.getMessage());
            }
        }
    }

    /**
     * Touches neither synced nor the sync queue, so this change is only sent with a later save or
     * sign-off.
     */
    public void updateEncounterWorkingDx(String id, String workingDxJson) {
        try {
            ContentValues values = new ContentValues();
            values.put("working_dx_json", workingDxJson);
            int updated = getDb().update("encounters", values, "id = ?", new String[]{id});
            Log.i(TAG, "updateEncounterWorkingDx: " + id + ", rows=" + updated);
        } catch (Exception e) {
            Log.w(TAG, "updateEncounterWorkingDx failed: " + e.getMessage());
        }
    }

    /**
     * Only the 100 newest encounters by created_at are returned.
     */
    public JSONArray getAllEncounters() {
        JSONArray results = new JSONArray();
        try {
            Cursor c = getDb().rawQuery(
                    "SELECT * FROM encounters ORDER BY created_at DESC LIMIT 100", null);
            while (c.moveToNext()) {
                results.put(cursorToEncounter(c));
            }
            c.close();
        } catch (Exception e) {
            Log.w(TAG, "Error reading encounters: " + e.getMessage());
        }
        return results;
    }

    /**
     * No row limit here, unlike getAllEncounters.
     */
    public JSONArray getPatientEncounters(String patientId) {
        JSONArray results = new JSONArray();
        try {
            Cursor c = getDb().rawQuery(
                    "SELECT * FROM encounters WHERE patient_id = ? ORDER BY created_at DESC",
                    new String[]{patientId});
            while (c.moveToNext()) {
                results.put(cursorToEncounter(c));
            }
            c.close();
        } catch (Exception e) {
            Log.w(TAG, "Error reading encounters: " + e.getMessage());
        }
        return results;
    }

    /**
     * Null when the id is unknown or the read fails.
     */
    public JSONObject getEncounterById(String encounterId) {
        try {
            Cursor c = getDb().rawQuery(
                    "SELECT * FROM encounters WHERE id = ?", new String[]{encounterId});
            JSONObject result = null;
            if (c.moveToFirst()) {
                result = cursorToEncounter(c);
            }
            c.close();
            return result;
        } catch (Exception e) {
            Log.w(TAG, "Error reading encounter: " + e.getMessage());
            return null;
        }
    }

    public int getEncounterCount() {
        try {
            Cursor c = getDb().rawQuery("SELECT COUNT(*) FROM encounters", null);
            int count = 0;
            if (c.moveToFirst()) count = c.getInt(0);
            c.close();
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * created_at defaults to datetime('now') and date('now') is also UTC, so "today" means the
     * current UTC day, not the device's local day.
     */
    public int getEncountersToday() {
        try {
            Cursor c = getDb().rawQuery(
                    "SELECT COUNT(*) FROM encounters WHERE date(created_at) = date('now')", null);
            int count = 0;
            if (c.moveToFirst()) count = c.getInt(0);
            c.close();
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    // --- Sync Queue ---

    private void queueForSync(String encounterId, String payload) {
        // Remove any existing queue entry for this encounter (e.g. re-signed after edit)
        getDb().delete("sync_queue", "encounter_id = ?", new String[]{encounterId});
        ContentValues values = new ContentValues();
        values.put("encounter_id", encounterId);
        values.put("payload", payload);
        getDb().insert("sync_queue", null, values);
    }

    /**
     * Oldest first. The limit is bound as a string parameter and SQLite applies it as a number.
     * Each patient also carries the latest-encounter fields from cursorToPatient.
     */
    public List<JSONObject> getUnsyncedPatients(int limit) {
        List<JSONObject> items = new ArrayList<>();
        try {
            Cursor c = getDb().rawQuery(
                    "SELECT * FROM patients WHERE synced = 0 ORDER BY created_at ASC LIMIT ?",
                    new String[]{String.valueOf(limit)});
            while (c.moveToNext()) {
                items.add(cursorToPatient(c));
            }
            c.close();
        } catch (Exception e) {
            Log.w(TAG, "Error reading unsynced patients: " + e.getMessage());
        }
        return items;
    }

    /**
     * Leaves out the credentials. The facility name is returned under the key facility here, but
     * under facility_name in getProviderByUsername and getAllProviders.
     */
    public List<JSONObject> getUnsyncedProviders(int limit) {
        List<JSONObject> items = new ArrayList<>();
        try {
            Cursor c = getDb().rawQuery(
                    "SELECT * FROM providers WHERE synced = 0 ORDER BY created_at ASC LIMIT ?",
                    new String[]{String.valueOf(limit)});
            while (c.moveToNext()) {
                JSONObject provider = new JSONObject();
                provider.put("provider_id", getString(c, "id"));
                provider.put("name", getString(c, "name"));
                provider.put("facility", getString(c, "facility"));
                provider.put("facility_id", getString(c, "facility_id"));
                provider.put("state", getString(c, "state"));
                provider.put("role", getString(c, "role"));
                provider.put("created_at", getString(c, "created_at"));
                items.add(provider);
            }
            c.close();
        } catch (Exception e) {
            Log.w(TAG, "Error reading unsynced providers: " + e.getMessage());
        }
        return items;
    }

    /**
     * Issues one UPDATE per id; unknown ids change nothing. A later savePatient with the same id
     * sets synced back to 0.
     */
    public void markPatientsSynced(List<String> patientIds) {
        for (String pid : patientIds) {
            ContentValues values = new ContentValues();
            values.put("synced", 1);
            getDb().update("patients", values, "id = ?", new String[]{pid});
        }
    }

    public void markProvidersSynced(List<String> providerIds) {
        for (String providerId : providerIds) {
            ContentValues values = new ContentValues();
            values.put("synced", 1);
            getDb().update("providers", values, "id = ?", new String[]{providerId});
        }
    }

    /**
     * The INNER JOIN drops queue rows whose encounter no longer exists. Those rows are never
     * returned here, but getPendingSyncCount still counts them. The encounter's own id is not
     * selected, so the column "id" read below is the queue id.
     */
    public List<JSONObject> getPendingSyncItems(int limit) {
        List<JSONObject> items = new ArrayList<>();
        try {
            Cursor c = getDb().rawQuery(
                    "SELECT sq.id, sq.encounter_id, sq.payload, "
                            + "e.patient_id, e.provider_id, e.complaint, e.diagnosis "
                            + "FROM sync_queue sq "
                            + "INNER JOIN encounters e ON sq.encounter_id = e.id "
                            + "ORDER BY sq.created_at ASC LIMIT ?",
                    new String[]{String.valueOf(limit)});
            while (c.moveToNext()) {
                JSONObject item = new JSONObject();
                item.put("queue_id", c.getInt(c.getColumnIndexOrThrow("id")));
                item.put("encounter_id", getString(c, "encounter_id"));
                item.put("payload", getString(c, "payload"));
                item.put("patient_id", getString(c, "patient_id"));
                item.put("provider_id", getString(c, "provider_id"));
                item.put("complaint", getString(c, "complaint"));
                item.put("diagnosis", getString(c, "diagnosis"));
                items.add(item);
            }
            c.close();
        } catch (Exception e) {
            Log.w(TAG, "Error reading sync items: " + e.getMessage());
        }
        return items;
    }

    /**
     * Expects queue ids (queue_id from getPendingSyncItems), not encounter ids. If the encounter
     * was re-saved after the read, queueForSync has replaced the queue row under a new id. The old
     * id then finds nothing, and the newer row stays queued.
     */
    public void markSynced(List<Integer> syncIds) {
        for (int id : syncIds) {
            // Mark the corresponding encounter as synced
            try {
                Cursor c = getDb().rawQuery(
                        "SELECT encounter_id FROM sync_queue WHERE id = ?",
                        new String[]{String.valueOf(id)});
                if (c.moveToFirst()) {
                    String encId = c.getString(0);
                    ContentValues values = new ContentValues();
                    values.put("synced", 1);
                    getDb().update("encounters", values, "id = ?", new String[]{encId});
                }
                c.close();
            } catch (Exception e) {
                Log.w(TAG, "Error marking encounter synced: " + e.getMessage());
            }

            // Remove from sync queue
            getDb().delete("sync_queue", "id = ?", new String[]{String.valueOf(id)});
        }
    }

    /**
     * Counts every queue row, including those getPendingSyncItems leaves out because their
     * encounter is missing.
     */
    public int getPendingSyncCount() {
        try {
            Cursor c = getDb().rawQuery("SELECT COUNT(*) FROM sync_queue", null);
            int count = 0;
            if (c.moveToFirst()) count = c.getInt(0);
            c.close();
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Safety net: re-add any unsynced, signed encounters that are missing
     * from the sync_queue.
     */
    public void requeueOrphanedEncounters() {
        // Only signed, unsynced encounters with no queue row qualify; unsigned ones are left
        // alone. Each one is rebuilt with the same full-record payload that signOffEncounter
        // queues.
        try {
            Cursor c = getDb().rawQuery(
                    "SELECT id FROM encounters WHERE synced = 0 AND signed_off = 1 "
                            + "AND id NOT IN (SELECT encounter_id FROM sync_queue)",
                    null);
            int requeued = 0;
            while (c.moveToNext()) {
                String encId = c.getString(0);
                try {
                    // A failure for one encounter is logged and the loop goes on with the rest.
                    Cursor ec = getDb().rawQuery(
                            "SELECT * FROM encounters WHERE id = ?", new String[]{encId});
                    if (ec.moveToFirst()) {
                        JSONObject enc = cursorToEncounter(ec);
                        enc.put("signed_off", true);
                        queueForSync(encId, enc.toString());
                        requeued++;
                    }
                    ec.close();
                } catch (Exception e) {
                    Log.w(TAG, "Failed to recover orphaned encounter " + encId + ": " + e.getMessage());
                }
            }
            c.close();
            if (requeued > 0) {
                Log.i(TAG, "Recovered " + requeued + " orphaned encounter(s) for sync");
            }
        } catch (Exception e) {
            Log.w(TAG, "requeueOrphanedEncounters failed: " + e.getMessage());
        }
    }

    // --- Helpers ---

    private JSONObject cursorToPatient(Cursor c) throws Exception {
        // The id is exposed under both patient_id and id. name is trimmed, so first "Ann" with a
        // NULL last name gives "Ann " and then "Ann".
        JSONObject p = new JSONObject();
        String pid = getString(c, "id");
        p.put("patient_id", pid);
        p.put("id", pid);
        p.put("first_name", getString(c, "first_name"));
        p.put("last_name", getString(c, "last_name"));
        p.put("name", (getString(c, "first_name") + " " + getString(c, "last_name")).trim());
        // getInt turns a NULL age into 0.
        p.put("age", c.getInt(c.getColumnIndexOrThrow("age")));
        p.put("sex", getString(c, "sex"));
        p.put("phone", getString(c, "phone"));
        p.put("state", getString(c, "state"));
        p.put("lga", getString(c, "lga"));
        p.put("created_at", getString(c, "created_at"));

        // Enrich with most recent encounter diagnosis
        try {
            // The last_diagnosis, encounter_status and last_visit keys are added only when the
            // patient has at least one encounter; otherwise they are absent.
            Cursor enc = getDb().rawQuery(
                    "SELECT diagnosis, signed_off, created_at FROM encounters "
                            + "WHERE patient_id = ? ORDER BY created_at DESC LIMIT 1",
                    new String[]{pid});
            if (enc.moveToFirst()) {
                p.put("last_diagnosis", getString(enc, "diagnosis"));
                p.put("encounter_status",
                        enc.getInt(enc.getColumnIndexOrThrow("signed_off")) == 1 ? "signed" : "pending");
                p.put("last_visit", getString(enc, "created_at"));
            }
            enc.close();
        } catch (Exception e) {
            Log.w(TAG, "Error enriching patient with encounter: " + e.getMessage());
        }

        return p;
    }

    private JSONObject cursorToEncounter(Cursor c) throws Exception {
        // Reads signed_off and synced with getColumnIndexOrThrow, so the cursor must include those
        // columns. Every caller passes a SELECT * row.
        JSONObject e = new JSONObject();
        String eid = getString(c, "id");
        e.put("encounter_id", eid);
        e.put("id", eid);
        e.put("patient_id", getString(c, "patient_id"));
        e.put("provider_id", getString(c, "provider_id"));
        e.put("complaint", getString(c, "complaint"));
        // Expose diagnosis under several keys
        String diag = getString(c, "diagnosis");
        e.put("diagnosis", diag);
        e.put("primary_dx", diag);
        e.put("final_diagnosis", diag);
        e.put("severity", getString(c, "severity"));
        e.put("provider_name", getString(c, "provider_name"));
        e.put("clinic_id", getString(c, "clinic_id"));
        e.put("doctor_note", getString(c, "doctor_note"));
        e.put("soap_assessment", getString(c, "soap_assessment"));
        e.put("soap_plan", getString(c, "soap_plan"));
        e.put("signed_by", getString(c, "signed_by"));
        e.put("created_at", getString(c, "created_at"));
        int signedOff = c.getInt(c.getColumnIndexOrThrow("signed_off"));
        e.put("signed_off", signedOff);
        e.put("status", signedOff == 1 ? "signed" : "pending");
        e.put("synced", c.getInt(c.getColumnIndexOrThrow("synced")));

        // Parse clinical JSON fields
        String workingDxJson = getString(c, "working_dx_json");
        // getString turns NULL into "", so the emptiness test covers missing values. working_dx
        // and follow_up are parsed as objects and selected_treatment as an array. When parsing
        // fails only the raw *_json string key is present.
        if (!workingDxJson.isEmpty()) {
            e.put("working_dx_json", workingDxJson);
            try { e.put("working_dx", new JSONObject(workingDxJson)); } catch (Exception ignored) {}
        }
        String selectedTreatmentJson = getString(c, "selected_treatment_json");
        if (!selectedTreatmentJson.isEmpty()) {
            e.put("selected_treatment_json", selectedTreatmentJson);
            try { e.put("selected_treatment", new JSONArray(selectedTreatmentJson)); } catch (Exception ignored) {}
        }
        String followUpJson = getString(c, "follow_up_json");
        if (!followUpJson.isEmpty()) {
            e.put("follow_up_json", followUpJson);
            try { e.put("follow_up", new JSONObject(followUpJson)); } catch (Exception ignored) {}
        }

        // Parse result_json
        String resultJson = getString(c, "result_json");
        // agent_output always holds the raw text. Parsed JSON goes under result and leaves
        // result_json out; unparseable text goes under result_json and leaves result out.
        if (resultJson != null && !resultJson.isEmpty()) {
            e.put("agent_output", resultJson);
            // Try to parse as JSON; fall back to the raw string
            try {
                JSONObject result = new JSONObject(resultJson);
                e.put("result", result);
            } catch (Exception ignored) {
                e.put("result_json", resultJson);
            }
        }
        return e;
    }

    /**
     * A missing column and a NULL value both come back as "", so this never returns null.
     */
    private String getString(Cursor c, String column) {
        int idx = c.getColumnIndex(column);
        if (idx < 0) return "";
        String val = c.getString(idx);
        return val != null ? val : "";
    }

    /**
     * Produces yyyy-MM-dd'T'HH:mm:ss in device local time, while the datetime('now') column
     * defaults are UTC and separated by a space. updated_at set here and created_at from defaults
     * therefore differ in format.
     */
    private String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Leaves the field set to the closed connection; the next getDb call opens a new one.
     */
    public void closeDb() {
        if (db != null && db.isOpen()) {
            db.close();
        }
    }
}
