/*
 * Persists one temporary key in a private SharedPreferences file under the keys id, createdAt and
 * expiresInMinutes, and rebuilds the key from them on read.
 */
package com.selrebex.rocketdemo.data.credentials;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrebex.rocketdemo.domain.credentials.CredentialsStorage;
import com.selrebex.rocketdemo.domain.credentials.models.TemporaryKey;

import java.util.Date;

public class CredentialsStorageImpl implements CredentialsStorage {

    private Context context;
    private static final String CREDENTIALS = ".rocket_demo_credentials";
    private SharedPreferences sharedPreferences;

    public CredentialsStorageImpl(Context context) {
        this.context = context;
        this.sharedPreferences = context.getSharedPreferences(CREDENTIALS, Context.MODE_PRIVATE);
    }

    @Override
    public TemporaryKey getCachedCredentials() {
        TemporaryKey key = new TemporaryKey();
        String id = sharedPreferences.getString("id", "");
        // An empty or absent id means nothing is cached, so null is returned rather than a partial
        // key.
        if (id.isEmpty()) {
            return null;
        } else {
            key.setId(id);
        }

        // Missing values fall back to 0 minutes and a creation time of epoch 0.
        key.setExpiresInMinutes(sharedPreferences.getInt("expiresInMinutes", 0));
        Date date = new Date();
        date.setTime(sharedPreferences.getLong("createdAt", 0));
        key.setCreatedAt(date);

        return key;
    }

    @Override
    public void cacheCredentials(TemporaryKey key) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("id", key.getId());
        editor.putLong("createdAt", key.getCreatedAt().getTime());
        editor.putInt("expiresInMinutes", key.getExpireInMinutes());
        // commit writes synchronously, so a read right after this sees the new values.
        editor.commit();
    }

    @Override
    public void clearCache() {
        // Removes all three keys, so getCachedCredentials returns null afterwards.
        sharedPreferences.edit().clear().commit();
    }
}
