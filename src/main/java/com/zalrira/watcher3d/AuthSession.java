/*
 * Keeps the logged-in session as one AES-GCM encrypted JSON blob in private SharedPreferences,
 * using an Android Keystore key created on first use. save turns a login or refresh reply into
 * that blob with an absolute expiry time, updateProfile merges selected profile fields into it,
 * and load decrypts it into an immutable Session. A failure to build the blob in save, or to
 * decrypt or parse it in load, wipes the preferences, so callers then see null. AuthApi compares
 * loaded access tokens against the one it used to detect that another flow replaced the session.
 */
package com.zalrira.watcher3d;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class AuthSession {
    /**
     * data is the full decrypted JSON, tokens included; updateProfile mutates it in place and
     * rewrites it.
     */
    static final class Session {
        final String accessToken;
        final String refreshToken;
        final String username;
        final String email;
        final long accessExpiresAt;
        final JSONObject data;
        final String registrationCode;
        final boolean featuresUnlocked;

        Session(String accessToken, String refreshToken, String username,
                String email, long accessExpiresAt, JSONObject data) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.username = username;
            this.email = email;
            this.accessExpiresAt = accessExpiresAt;
            this.data = data;
            // Absent fields default to an empty code and locked features.
            registrationCode = data.optString("registrationCode", "");
            featuresUnlocked = data.optBoolean("featuresUnlocked", false);
        }
    }

    private static final String PREFS = "watcher3d.auth.session";
    static final String KEY_ALIAS = "watcher3d.auth";
    private static final String CIPHERTEXT = "ciphertext";
    private static final String IV = "iv";
    private static final String OFFLINE_TEST_TOKEN = "watcher3d.debug.offline";

    // Offline test accounts are disabled in this build.
    static boolean isOfflineTestCredentials(String username, String password) {
        return false;
    }

    static boolean isOfflineTest(Session session) {
        return false;
    }

    private final SharedPreferences preferences;

    AuthSession(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Copies the whole reply, so profile fields travel with the tokens. The four getString calls
     * throw when a field is missing, which clears the stored session. Example: saved at 1,000,000
     * seconds with no accessExpiresIn, accessExpiresAt is 1,000,900.
     */
    void save(JSONObject response) {
        try {
            JSONObject session = new JSONObject(response.toString())
                    .put("accessToken", response.getString("accessToken"))
                    .put("refreshToken", response.getString("refreshToken"))
                    .put("username", response.getString("username"))
                    .put("email", response.getString("email"))
                    .put("accessExpiresAt", System.currentTimeMillis() / 1000L +
                            response.optLong("accessExpiresIn", 900L));
            write(session);
        } catch (Exception exception) {
            clear();
        }
    }

    /**
     * Returns false, without writing, when nothing is stored or the stored token differs from the
     * caller's. opt yields null for an absent key and put with null removes it, so a field missing
     * from the reply is deleted from the stored data.
     */
    boolean updateProfile(String accessToken, JSONObject response) {
        Session current = load();
        if (current == null || !current.accessToken.equals(accessToken)) return false;
        try {
            for (String key : new String[] {
                    "registrationCode", "role", "manufacturingProcesses",
                    "inviteCount", "featuresUnlocked", "vipExpiresAt" }) {
                current.data.put(key, response.opt(key));
            }
            // current.data is the full stored JSON, so the tokens and expiry are written back
            // unchanged.
            write(current.data);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Initialising without parameters lets the provider choose a fresh IV for each write; it is
     * saved next to the ciphertext because load needs it to decrypt. apply commits asynchronously.
     */
    private void write(JSONObject session) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encoded = cipher.doFinal(
                session.toString().getBytes(StandardCharsets.UTF_8));
        preferences.edit()
                .putString(CIPHERTEXT, Base64.encodeToString(encoded, Base64.NO_WRAP))
                .putString(IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .apply();
    }

    void saveOfflineTestAccount() {
    }

    Session load() {
        String encoded = preferences.getString(CIPHERTEXT, null);
        String iv = preferences.getString(IV, null);
        if (encoded == null || iv == null) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit GCM tag makes decryption fail if the ciphertext or IV was altered.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(
                    128, Base64.decode(iv, Base64.NO_WRAP)));
            JSONObject json = new JSONObject(new String(cipher.doFinal(
                    Base64.decode(encoded, Base64.NO_WRAP)), StandardCharsets.UTF_8));
            return new Session(json.getString("accessToken"),
                    json.getString("refreshToken"), json.getString("username"),
                    json.getString("email"), json.getLong("accessExpiresAt"), json);
        } catch (Exception exception) {
            // Any failure, including a lost key or a missing field, clears storage so later loads
            // return null without retrying.
            clear();
            return null;
        }
    }

    void clear() {
        preferences.edit().clear().apply();
    }

    /**
     * Reuses the key under KEY_ALIAS or generates it; if that key disappears, the saved ciphertext
     * can no longer be decrypted and load clears it.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(KEY_ALIAS)) {
            return (SecretKey) store.getKey(KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }
}
