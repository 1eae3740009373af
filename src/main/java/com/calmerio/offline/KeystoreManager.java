/*
 * Keeps the app's activation, license and registration state in an encrypted preferences file: the
 * key strings, license id and expiry, clinic and doctor details, last sync time and web bundle
 * version. The constructor builds an AES256-GCM master key and opens the file, and every accessor
 * then reads or writes that one store. Activation depends only on a stored key string.
 * Registration also needs a clinic id and a doctor name. Writes go through apply(), so later reads
 * on the same store see them at once while the disk write finishes in the background.
 */
package com.calmerio.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

public class KeystoreManager {
    private static final String TAG = "KeystoreManager";
    private static final String PREF_FILE = "calmerio_secure_prefs";
    private static final String KEY_DB_KEY = "db_encryption_key";
    private static final String KEY_KG_KEY = "kg_decryption_key";
    private static final String KEY_LICENSE_ID = "license_id";
    private static final String KEY_EXPIRY = "license_expiry";
    private static final String KEY_ACTIVATED_AT = "activated_at";
    private static final String KEY_CLINIC_ID = "clinic_id";
    private static final String KEY_CLINIC_NAME = "clinic_name";
    private static final String KEY_DOCTOR_NAME = "doctor_name";
    private static final String KEY_DOCTOR_ROLE = "doctor_role";
    private static final String KEY_LAST_SYNC = "last_sync_epoch";
    private static final String KEY_WEB_VERSION = "web_bundle_version";

    /**
     * Shared by every getter and setter; each value lives under one of the key constants above,
     * plus the literal expiry-text key.
     */
    private final SharedPreferences prefs;
    private final Context context;

    /**
     * Throws if the master key or the encrypted file cannot be created, so callers must handle
     * failure before using any accessor.
     */
    public KeystoreManager(Context context) throws Exception {
        this.context = context;
        MasterKey masterKey = new MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();

        this.prefs = EncryptedSharedPreferences.create(
                context, PREF_FILE, masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );

        Log.i(TAG, "KeystoreManager initialized");
    }

    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void storeActivation(String kgKey, String dbEncryptionKey,
                                  String licenseId, long expiryEpoch) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_KG_KEY, kgKey);
        editor.putString(KEY_DB_KEY, dbEncryptionKey);
        editor.putString(KEY_LICENSE_ID, licenseId);
        editor.putLong(KEY_EXPIRY, expiryEpoch);
        // The activation time comes from the device clock at call time, not from the caller.
        editor.putLong(KEY_ACTIVATED_AT, System.currentTimeMillis());
        editor.apply();
        Log.i(TAG, "Activation stored: license=" + licenseId);
    }

    public void storeRegistration(String clinicId, String clinicName,
                                    String doctorName, String doctorRole) {
        SharedPreferences.Editor editor = prefs.edit();
        // A null or empty argument leaves the stored value untouched, so a partial call keeps
        // fields saved earlier.
        if (clinicId != null && !clinicId.isEmpty()) {
            editor.putString(KEY_CLINIC_ID, clinicId);
        }
        // A "FAC-" placeholder name never overwrites an existing clinic name
        if (clinicName != null && !clinicName.isEmpty()
                && (prefs.getString(KEY_CLINIC_NAME, "").isEmpty()
                    || !clinicName.startsWith("FAC-"))) {
            // Example: with "Green Clinic" stored, "FAC-12" is skipped; with nothing stored,
            // "FAC-12" is written.
            editor.putString(KEY_CLINIC_NAME, clinicName);
        }
        if (doctorName != null && !doctorName.isEmpty()) {
            editor.putString(KEY_DOCTOR_NAME, doctorName);
        }
        if (doctorRole != null && !doctorRole.isEmpty()) {
            editor.putString(KEY_DOCTOR_ROLE, doctorRole);
        }
        editor.apply();
        Log.i(TAG, "Registration stored: clinic=" + clinicName + ", doctor=" + doctorName);
    }

    public boolean isActivated() {
        // Only the key string's presence counts, so storeKgKey alone is enough to make this true.
        return prefs.getString(KEY_KG_KEY, null) != null;
    }

    public boolean isRegistered() {
        return isActivated()
                && prefs.getString(KEY_CLINIC_ID, null) != null
                && prefs.getString(KEY_DOCTOR_NAME, null) != null;
    }

    public boolean isExpired() {
        long expiry = prefs.getLong(KEY_EXPIRY, 0);
        // Zero means no expiry was ever stored, which is treated as not expired.
        if (expiry == 0) return false;
        // The stored value is compared with milliseconds since the epoch, so expiryEpoch must be
        // passed in milliseconds.
        return System.currentTimeMillis() > expiry;
    }

    public String getKgKey() {
        return prefs.getString(KEY_KG_KEY, null);
    }

    public String getDbKey() {
        return prefs.getString(KEY_DB_KEY, null);
    }

    public String getLicenseId() {
        return prefs.getString(KEY_LICENSE_ID, null);
    }

    public String getClinicId() {
        // Missing clinic and doctor values come back as "", while the key and license getters
        // return null.
        return prefs.getString(KEY_CLINIC_ID, "");
    }

    public String getClinicName() {
        return prefs.getString(KEY_CLINIC_NAME, "");
    }

    public String getDoctorName() {
        return prefs.getString(KEY_DOCTOR_NAME, "");
    }

    public String getDoctorRole() {
        // Defaults to "doctor" when no role has been stored.
        return prefs.getString(KEY_DOCTOR_ROLE, "doctor");
    }

    public void setLastSyncEpoch(long epoch) {
        prefs.edit().putLong(KEY_LAST_SYNC, epoch).apply();
    }

    public long getLastSyncEpoch() {
        return prefs.getLong(KEY_LAST_SYNC, 0);
    }

    public void setWebVersion(String version) {
        prefs.edit().putString(KEY_WEB_VERSION, version).apply();
    }

    public String getWebVersion() {
        return prefs.getString(KEY_WEB_VERSION, "1.0.0");
    }

    public void storeKgKey(String kgKey) {
        prefs.edit().putString(KEY_KG_KEY, kgKey).apply();
    }

    /**
     * Unlike storeRegistration, this writes every value unconditionally, including null or "FAC-"
     * names. The expiry text is kept apart from the numeric expiry that isExpired reads.
     */
    public void storeActivationInfo(String facilityName, String facilityId, String expiryText) {
        prefs.edit()
            .putString(KEY_CLINIC_NAME, facilityName)
            .putString(KEY_CLINIC_ID, facilityId)
            .putString("license_expiry_str", expiryText)
            .apply();
    }

    public String getFacilityName() {
        return getClinicName();
    }

    public String getExpiresAt() {
        return prefs.getString("license_expiry_str", "");
    }

    public void clearAll() {
        // Removes the keys too, so isActivated and isRegistered both turn false afterwards.
        prefs.edit().clear().apply();
        Log.i(TAG, "All Keystore data cleared");
    }
}
