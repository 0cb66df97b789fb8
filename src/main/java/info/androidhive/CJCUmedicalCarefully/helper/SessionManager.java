/*
 * Persists one login flag in private shared preferences; it reads false until setLogin(true) runs.
 * apply writes to disk in the background, but later reads see the new value at once.
 */
package info.androidhive.CJCUmedicalCarefully.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps whether a user is logged in on this device.
 */
public class SessionManager {

    private static final String PREF_NAME = "CJCUmedicalCarefullyLogin";
    private static final String KEY_IS_LOGGEDIN = "isLoggedIn";

    private final SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setLogin(boolean isLoggedIn) {
        pref.edit().putBoolean(KEY_IS_LOGGEDIN, isLoggedIn).apply();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGEDIN, false);
    }
}
