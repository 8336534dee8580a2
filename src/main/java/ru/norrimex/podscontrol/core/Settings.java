/*
 * Wraps the app's default SharedPreferences as static getters and setters. They store the headset
 * MAC, the actions for the two press kinds, a configured flag and the battery display flag. Every
 * write uses apply, so it is committed asynchronously. Every getter supplies a default when its
 * key is absent.
 */
package ru.norrimex.podscontrol.core;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.norrimex.podscontrol.App;
import ru.norrimex.podscontrol.struct.Action;

public class Settings {
    private static SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());

    /**
     * reset clears the MAC, both actions and the configured flag, but leaves the battery display
     * setting as it is.
     */
    public static void reset() {
        prefs.edit().
                remove(Key.MAC).
                remove(Key.DOUBLE_USER_ACTION).
                remove(Key.QUAD_USER_ACTION).
                remove(Key.APP_CONFIGURED).
                apply();
    }

    public static void setMac(String value) {
        prefs.edit().putString(Key.MAC, value).apply();
    }

    public static void setUserAction(Action value, boolean doubleClick) {
        // doubleClick selects the key: true writes DOUBLE_USER_ACTION, false writes
        // QUAD_USER_ACTION. The stored value is the Action's integer code.
        prefs.edit().putInt(doubleClick ? Key.DOUBLE_USER_ACTION : Key.QUAD_USER_ACTION, value.getCode()).apply();
    }

    public static void setAppConfigured(boolean value) {
        prefs.edit().putBoolean(Key.APP_CONFIGURED, value).apply();
    }

    public static void setShowBatteryChargeState(boolean value) {
        prefs.edit().putBoolean(Key.SHOW_BATTERY_CHARGE, value).apply();
    }

    public static String getMac() {
        // An empty string means no MAC has been saved.
        return prefs.getString(Key.MAC, "");
    }

    public static Action getUserAction(boolean doubleClick) {
        // A missing key yields Action.None's code, which Action.indexOf maps back to an Action.
        return Action.indexOf(prefs.getInt(doubleClick ? Key.DOUBLE_USER_ACTION : Key.QUAD_USER_ACTION, Action.None.getCode()));
    }

    public static boolean isAppConfigured() {
        return prefs.getBoolean(Key.APP_CONFIGURED, false);
    }

    public static boolean needShowBatteryCharge() {
        return prefs.getBoolean(Key.SHOW_BATTERY_CHARGE, false);
    }

    /**
     * These strings are the stored preference names. Renaming one loses access to values saved
     * under the old name.
     */
    private class Key {
        static final String
                MAC = "mac",
                DOUBLE_USER_ACTION = "double_user_action",
                QUAD_USER_ACTION = "quad_user_action",
                APP_CONFIGURED = "app_configured",
                SHOW_BATTERY_CHARGE = "show_battery_charge";
    }
}
