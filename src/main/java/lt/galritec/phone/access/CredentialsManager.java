/*
 * Stores the credential's id and secret in the private "credentials" preferences, writing both in
 * one asynchronous edit. Only the id's presence decides hasCredential, and the getters return null
 * when nothing is stored.
 */
package lt.galritec.phone.access;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the phone credential (an id and a secret) in the app's preferences.
 */
public class CredentialsManager {
    private static final String ID = "id";
    private static final String SECRET = "secret";

    private SharedPreferences _preferences;

    public CredentialsManager(Context context) {
        _preferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
    }

    public boolean hasCredential() {
        return _preferences.contains(ID);
    }

    public void saveCredential(CreateCredentialResponse credential) {
        _preferences.edit().putString(ID, credential.getId()).putString(SECRET, credential.getSecret()).apply();
    }

    public String getId() {
        return _preferences.getString(ID, null);
    }

    public String getSecret() {
        return _preferences.getString(SECRET, null);
    }

    /**
     * Clears every key in the "credentials" file, not just the id and secret.
     */
    public void deleteCredentials() {
        _preferences.edit().clear().apply();
    }
}
