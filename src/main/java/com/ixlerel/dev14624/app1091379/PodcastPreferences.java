/*
 * Hosts the podcast settings in a preference fragment that fills the activity's content view, and
 * reads the chosen play mode for the other screens.
 */
package com.ixlerel.dev14624.app1091379;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * The settings screen of the podcast screens: the play mode and the two cache checkboxes of
 * res/xml/podcast_preferences.xml, kept in the default shared preferences.
 */
public class PodcastPreferences extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            // The fragment goes straight into android.R.id.content, so the activity needs no
            // layout of its own.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PreferencesFragment())
                    .commit();
        }
    }

    public static class PreferencesFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // A null rootKey shows the whole hierarchy of the resource.
            setPreferencesFromResource(R.xml.podcast_preferences, rootKey);
        }
    }

    /**
     * The podcast screens call this in onStart, so it also hands the application context to
     * CachePreferences, whose readers take no Context.
     */
    public static PlayMode getPlayMode(Context context) {
        // The application context is stored in the static field, not the activity itself, so a
        // finished activity is not kept alive by it.
        CachePreferences.context = context.getApplicationContext();
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.pref_play_mode_key),
                context.getString(R.string.pref_play_mode_stream_value));
        // valueOf throws IllegalArgumentException when the stored string names no PlayMode
        // constant, so the pref_play_mode_stream_value default must match a constant name too.
        return PlayMode.valueOf(mode);
    }
}
