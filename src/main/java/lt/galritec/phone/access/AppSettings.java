/*
 * Loads one flag from the private "settings" preferences, true when nothing was saved, into a copy
 * that setNotifications changes and save writes back asynchronously under the "motion" key.
 * getNotifications and getMotion both return that same copy, so until save runs, the stored value
 * stays as it was.
 */
package lt.galritec.phone.access;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings screen's one switch: the motion gesture, whose service shows the notification.
 */
public class AppSettings {
    private static final String MOTION = "motion";

    private SharedPreferences _preferences;
    private boolean _notifications;

    public AppSettings(Context context) {
        _preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        _notifications = _preferences.getBoolean(MOTION, true);
    }

    public boolean getNotifications() {
        return _notifications;
    }

    public void setNotifications(boolean notifications) {
        _notifications = notifications;
    }

    public boolean getMotion() {
        return _notifications;
    }

    public void save() {
        _preferences.edit().putBoolean(MOTION, _notifications).apply();
    }
}
