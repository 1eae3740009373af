package com.calmerio.offline;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts Fernet-format asset files using a key derived from a single string.
 */
public class KgDecryptor {
    private static final String TAG = "KgDecryptor";
    private final byte[] derivedKey;
    private final Context context;

    /**
     * The same apiKey always yields the same 32-byte key. A null apiKey fails inside the try and
     * surfaces as a RuntimeException.
     */
    public KgDecryptor(Context context, String apiKey) {
        this.context = context;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(apiKey.getBytes(StandardCharsets.UTF_8));
            this.derivedKey = hash;
        } catch (Exception e) {
            throw new RuntimeException("Key derivation failed", e);
        }
    }

    /**
     * Decrypt a Python-Fernet encrypted asset.
     *
     * Python Fernet token structure (on disk, Base64url-encoded):
     *   1 byte   — version  (0x80)
     *   8 bytes  — timestamp (big-endian uint64)
     *   16 bytes — IV
     *   N bytes  — ciphertext (AES-128-CBC, PKCS7 padded)
     *   32 bytes — HMAC-SHA256 over version|timestamp|IV|ciphertext
     *
     * Key split (Python Fernet):
     *   signing_key    = key[:16]   → bytes [0..15]  (used for HMAC)
     *   encryption_key = key[16:32] → bytes [16..31] (used for AES-CBC)
     *
     * The 32-byte SHA-256 hash of the key string is used directly as the Fernet key.
     */
    public String decrypt(String assetName) throws Exception {
        // The whole asset is read into memory before decoding.
        byte[] encryptedBytes = readAsset(assetName);
        // Trimming removes surrounding whitespace such as a trailing newline, which the URL-safe
        // decoder would reject.
        String base64Input = new String(encryptedBytes, StandardCharsets.UTF_8).trim();

        // Fernet base64url decode (URL-safe alphabet)
        byte[] tokenBytes = Base64.getUrlDecoder().decode(base64Input);

        // ── 1. Version byte ──────────────────────────────────────────────────
        if (tokenBytes[0] != (byte) 0x80) {
            throw new IllegalArgumentException(
                    "Invalid Fernet version byte: " + tokenBytes[0]);
        }

        // ── 2. IV — bytes [9..24], 16 bytes ─────────────────────────────────
        byte[] iv = new byte[16];
        // Bytes 1 to 8 hold the timestamp, which is skipped here.
        System.arraycopy(tokenBytes, 9, iv, 0, 16);

        // ── 3. Ciphertext — bytes [25..len-33] ──────────────────────────────
        int ciphertextLen = tokenBytes.length - 9 - 16 - 32;
        // Example: an 89-byte token leaves 89 − 57 = 32 ciphertext bytes, which is two AES blocks.
        if (ciphertextLen <= 0)
            throw new IllegalArgumentException("Fernet token too short for " + assetName);
        byte[] ciphertext = new byte[ciphertextLen];
        System.arraycopy(tokenBytes, 25, ciphertext, 0, ciphertextLen);

        // ── 4. Encryption key — SHA-256 hash bytes [16..31] ─────────────────
        // Python Fernet splits the 32-byte key:
        //   signing_key    = key[:16]   (HMAC)
        //   encryption_key = key[16:32] (AES-CBC)
        byte[] encKey = new byte[16];
        // Only the upper half of the derived key is used here.
        System.arraycopy(derivedKey, 16, encKey, 0, 16);

        SecretKeySpec keySpec = new SecretKeySpec(encKey, "AES");

        // ── 5. AES-128-CBC decrypt ───────────────────────────────────────────
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));

        // A wrong key or corrupt data usually shows up here as a BadPaddingException.
        byte[] decryptedBytes = cipher.doFinal(ciphertext);
        String result = new String(decryptedBytes, StandardCharsets.UTF_8);
        Log.i(TAG, "Decrypted " + assetName + " (" + result.length() + " chars)");
        return result;
    }

    /**
     * Any failure to open the asset, not only a missing file, returns false.
     */
    public boolean assetExists(String assetName) {
        try {
            AssetManager am = context.getAssets();
            InputStream is = am.open(assetName);
            is.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies the stream in 8 KB chunks until end of stream. Both streams are closed by
     * try-with-resources.
     */
    private byte[] readAsset(String assetName) throws Exception {
        AssetManager am = context.getAssets();
        try (InputStream is = am.open(assetName);
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            return baos.toByteArray();
        }
    }
}
