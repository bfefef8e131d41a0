/*
 * Keeps one user identifier string in SharedPreferences under a fixed key, and treats the
 * identifier as present whenever the stored value is non-null.
 */
package ro.renriza.ppbacore.repository.uidstorage;

import android.content.SharedPreferences;

public class SharedPrefsUidStorage implements UidStorage {

    private static final String UID_KEY = "user_identification";

    private final SharedPreferences sharedPreferences;

    public SharedPrefsUidStorage(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    public boolean isUidStored() {
        // Reads the preferences again instead of caching, so the result reflects the latest store
        // or clear.
        return getUid() != null;
    }

    @Override
    public void storeUid(String uid) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Passing null here removes the entry, after which isUidStored reports false.
        editor.putString(UID_KEY, uid);

        editor.apply();
    }

    @Override
    public String getUid() {
        return sharedPreferences.getString(UID_KEY, null);
    }

    @Override
    public void clear() {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.remove(UID_KEY);

        editor.apply();
    }
}
