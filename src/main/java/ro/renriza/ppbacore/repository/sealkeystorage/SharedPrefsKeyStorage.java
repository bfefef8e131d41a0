/*
 * Persists a seal key pair in SharedPreferences as two string entries, one per key, and rebuilds
 * the pair when it is read. Each store and clear goes through a single editor, so both entries
 * change together in one apply call.
 */
package ro.renriza.ppbacore.repository.sealkeystorage;

import android.content.SharedPreferences;

import ro.renriza.ppbacore.repository.sealkeystorage.models.SealKeyPair;

public class SharedPrefsKeyStorage implements SealKeyStorage {

    private static final String PUBLIC_KEY = "seal_public_key";
    private static final String SECRET_KEY = "seal_secret_key";

    private final SharedPreferences sharedPreferences;

    public SharedPrefsKeyStorage(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    public void storeSealKeyPair(SealKeyPair sealKeyPair) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(PUBLIC_KEY, sealKeyPair.getPublicKey());
        editor.putString(SECRET_KEY, sealKeyPair.getSecretKey());

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // reads right after see the new keys.
        editor.apply();
    }

    @Override
    public SealKeyPair readSealKeyPair() {
        String publicKey = sharedPreferences.getString(PUBLIC_KEY, null);
        String secretKey = sharedPreferences.getString(SECRET_KEY, null);

        // Returns a pair only when both entries are present, so if either is absent the method
        // returns null rather than a half-filled pair.
        if (publicKey != null && secretKey != null) {
            return new SealKeyPair(publicKey, secretKey);
        }

        return null;
    }

    @Override
    public void clear() {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.remove(PUBLIC_KEY);
        editor.remove(SECRET_KEY);

        editor.apply();
    }
}
