package it.brasabex.utilslibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the app's local AES key. The key is made once with the standard JCA provider and kept in
 * the app's private preferences, so it needs no AndroidKeyStore (missing for AES before API 23
 * and under Robolectric) and stays the same across runs: data encrypted with it stays readable.
 */
public class KeyStoreManager21 {

    private static final String PREFS_NAME = "key_store_manager_21";
    private static final String PREF_AES_KEY = "aes_key";
    private static final int AES_KEY_SIZE = 256;

    private final Context mContext;

    public KeyStoreManager21(Context context) {
        this.mContext = context;
    }

    /**
     * Returns the stored 256-bit AES key, creating and saving it on first use. The class lock
     * keeps two first calls from creating two different keys.
     */
    public SecretKey getOrCreateAesKey() throws GeneralSecurityException {
        synchronized (KeyStoreManager21.class) {
            SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String stored = preferences.getString(PREF_AES_KEY, null);
            if (stored != null) {
                return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
            }

            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(AES_KEY_SIZE);
            SecretKey key = keyGenerator.generateKey();
            // commit, not apply: the key must be on disk before anything is encrypted with it.
            if (!preferences.edit().putString(PREF_AES_KEY, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit()) {
                throw new GeneralSecurityException("AES key not saved");
            }
            return key;
        }
    }
}
