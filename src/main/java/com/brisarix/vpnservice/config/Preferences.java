/*
 * Wraps one named SharedPreferences file holding the tunnel settings, opened in multi-process mode
 * so another process of the app can see its writes. The constructor opens it through reload, the
 * getters read typed values with fixed defaults, and the static migrate copies the default
 * preferences in once, never overwriting a key already present.
 */
package com.brisarix.vpnservice.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.strings.Resolver;

import java.util.Map;
import java.util.Set;

/**
 * The tunnel's settings, in a preferences file of their own that the app's processes share.
 */
public class Preferences {
    private static final String FILE_NAME = "vpn_settings";

    private final Context context;
    private SharedPreferences prefs;

    public Preferences(Context context) {
        this.context = context;
        reload();
    }

    private static SharedPreferences open(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_MULTI_PROCESS);
    }

    /**
     * Calling getSharedPreferences again with the multi-process flag makes Android re-read the
     * file, which picks up writes that another process made since it was opened.
     */
    public void reload() {
        prefs = open(context);
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public String getString(String key) {
        // A missing key gives an empty string rather than null, so callers can test isEmpty
        // directly.
        return prefs.getString(key, "");
    }

    public boolean hasSshUser() {
        // A stored empty user name counts the same as none.
        return !getSshUser().isEmpty();
    }

    public String getSshUser() {
        // Reads the same resolved key that LoginActivity stores the user name under.
        return getString(Resolver.resolve(-2277765898720L));
    }

    public boolean isAppFilterEnabled() {
        return prefs.getBoolean("appFilter", false);
    }

    public boolean isAppFilterBypassMode() {
        return prefs.getBoolean("appFilterBypass", false);
    }

    public String[] getFilteredApps() {
        // The array comes from a set, so its order is not defined; an absent key gives an empty
        // array.
        return prefs.getStringSet("filteredApps", Set.of()).toArray(new String[0]);
    }

    public boolean isTetheringSubnetEnabled() {
        return prefs.getBoolean("tetheringSubnet", false);
    }

    /**
     * Copies into these settings each entry of the default preferences that they lack.
     */
    @SuppressWarnings("unchecked")
    public static void migrate(Context context) {
        SharedPreferences own = open(context);
        SharedPreferences.Editor editor = own.edit();
        // Walks every entry of the default preferences file; one editor batches all the puts, and
        // they are applied together at the end.
        for (Map.Entry<String, ?> entry : PreferenceManager.getDefaultSharedPreferences(context).getAll().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Keys already present win, so a second migrate, or one after the user changed a
            // setting, leaves existing values alone.
            if (own.contains(key)) {
                continue;
            }
            // SharedPreferences holds only these types, so each value is written back with its own
            // typed put; the remaining case is a String, which goes through String.valueOf.
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Set) {
                editor.putStringSet(key, (Set<String>) value);
            } else {
                editor.putString(key, String.valueOf(value));
            }
        }
        // apply updates memory at once and writes to disk later, so readers in this process see
        // the values immediately.
        editor.apply();
    }
}
