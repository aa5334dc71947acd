/*
 * Reads the two cache switches from the default shared preferences on each call, so a change shows
 * up at the next call.
 */
package com.mivorio.dev900778.app1067547;

import android.preference.PreferenceManager;

/**
 * The user's download-cache settings, from the app's default preferences.
 */
final class CacheSettings {
    /**
     * Preference keys; a read under any other key gets the default true.
     */
    static final String KEY_CACHE_ENABLED = "cache_enabled";
    static final String KEY_AUTO_DOWNLOAD = "cache_auto_download";

    private CacheSettings() {
    }

    /** Tracks may be downloaded, and downloaded files are kept. */
    static boolean isCacheEnabled() {
        // An unset preference counts as on, and the same default applies to auto-download below.
        return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getAppContext())
                .getBoolean(KEY_CACHE_ENABLED, true);
    }

    /** Downloads left queued, as by a restart, are started again. */
    static boolean isAutoDownloadEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getAppContext())
                .getBoolean(KEY_AUTO_DOWNLOAD, true);
    }
}
