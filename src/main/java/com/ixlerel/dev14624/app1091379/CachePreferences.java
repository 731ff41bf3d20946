/*
 * Gives static access to two cache checkboxes through a shared Context that is set elsewhere. Both
 * getters read the same default SharedPreferences that the settings screen writes, so a change
 * takes effect on the next call.
 */
package com.ixlerel.dev14624.app1091379;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The cache checkboxes of PodcastPreferences, read without a Context by the podcast list's cache
 * sync. The list calls PodcastPreferences.getPlayMode in onStart, before any sync can run, and
 * that call sets the context.
 */
public final class CachePreferences {
    static Context context;

    /** When off, cached files are not looked for: the records count. */
    public static boolean isFileCheckEnabled() {
        return isChecked(R.string.pref_cache_file_check_key, R.bool.pref_cache_file_check_default);
    }

    /** When on, downloads still QUEUED from an earlier run are queued again. */
    public static boolean isResumeDownloadsEnabled() {
        return isChecked(R.string.pref_resume_downloads_key, R.bool.pref_resume_downloads_default);
    }

    /**
     * Looks up the key string in resources and reads the stored boolean, falling back to the bool
     * resource while the user has not touched the checkbox; context must be set before any call.
     */
    private static boolean isChecked(int keyId, int defaultId) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.getString(keyId), context.getResources().getBoolean(defaultId));
    }
}
