// Stand-in for the secured preference store library, which Maven Central does not serve. It
// keeps the values in the app's SharedPreferences under the given store name; it encrypts
// nothing.
package devliving.online.securedpreferencestore;

import android.content.Context;
import android.content.SharedPreferences;

public class SecuredPreferenceStore {

    private static SecuredPreferenceStore sharedInstance;

    private final SharedPreferences preferences;

    private SecuredPreferenceStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static void init(Context context, String storeName, String keyPrefix, byte[] secureSeed, DefaultRecoveryHandler recoveryHandler) {
        sharedInstance = new SecuredPreferenceStore(context.getApplicationContext().getSharedPreferences(storeName, Context.MODE_PRIVATE));
    }

    /** The store set up by the last init, or null before it. */
    public static SecuredPreferenceStore getSharedInstance() {
        return sharedInstance;
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public SharedPreferences.Editor edit() {
        return preferences.edit();
    }
}
