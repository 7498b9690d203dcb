package cn.galvilio.icdevicemanager.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value cache kept in SharedPreferences of ICConfigManager's context, which must be set first.
 */
public class ICCacheManager {
    private static final String PREFS_NAME = "icdevicemanager_cache";

    private static ICCacheManager instance = null;

    private static final Integer LOCK = 1;

    public static ICCacheManager shared() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new ICCacheManager();
            }
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return ICConfigManager.shared().getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setStringValue(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /**
     * Returns "" for a key never set.
     */
    public String getStringValue(String key) {
        return prefs().getString(key, "");
    }
}
