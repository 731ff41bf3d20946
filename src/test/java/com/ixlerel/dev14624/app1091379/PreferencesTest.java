/*
 * Each test gets its own HTTP stub from App.start(), opens screens through Robolectric controllers
 * and advances the app with Services.step() and Services.run(). The preferences tests reach
 * PodcastPreferences through the options menu of the list or the episode screen and find rows by
 * their shown title. The ringtone tests start SetRingtoneService directly, with MediaProvider
 * registered under the authority "media", and read the one local broadcast it sends back. The
 * Glide test rebuilds Glide for the application and reads its decode format by reflection.
 */
package com.ixlerel.dev14624.app1091379;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import server.HttpStub;

/** The preferences screen, the ringtone service and the Glide module. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    /**
     * Prefix shared by the service's broadcast actions and its extra keys.
     */
    private static final String RINGTONE = "com.ixlerel.dev14624.app1091379.SetRingtoneService.";
    private HttpStub stub;

    @Before
    public void setUp() throws Exception {
        stub = App.start();
    }

    @After
    public void tearDown() {
        App.stop(stub);
    }

    @Test
    public void preferencesOpenFromTheListWithLongTitlesWrapped() {
        Podcast_1609030714_a229c7f309 list = App.launch().get();
        PreferenceFragmentCompat preferences = fragment(openPreferences(list));
        for (int title : new int[] {R.string.pref_cache_file_check_title, R.string.pref_resume_downloads_title}) {
            // A wrapped title shows as a title view allowing more than one line.
            assertTrue(((TextView) row(preferences, title).findViewById(android.R.id.title)).getMaxLines() > 1);
        }
    }

    @Test
    public void playModeAndFileCheckChangedOnTheScreenApplyOnTheNextStart() {
        // Storage is reported as mounted before the episode is downloaded.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<Podcast_1609030714_a229c7f309> list = App.launch();
        // Row 0 is episode 3; its screen is built from the intent the tap sent.
        list.get().recyclerView.getChildAt(0).performClick();
        ActivityController<Podcast_1609030714_a229c7f309_Episode> episode = Robolectric.buildActivity(
                Podcast_1609030714_a229c7f309_Episode.class, shadowOf(list.get()).getNextStartedActivity()).setup();
        // The list is stopped, not destroyed, so it can be restarted at the end.
        list.pause().stop();

        // From the episode screen: download before playing, and no check of the downloaded files.
        ActivityController<PodcastPreferences> screen = openPreferences(episode.get());
        PreferenceFragmentCompat preferences = fragment(screen);
        episode.pause().stop();
        ((ListPreference) preferences.findPreference(preferences.getString(R.string.pref_play_mode_key)))
                .setValue(preferences.getString(R.string.pref_play_mode_download_value));
        // Clicking the row flips the file check; the end of the test relies on it being off.
        row(preferences, R.string.pref_cache_file_check_title).performClick();
        screen.pause().stop().destroy();

        // Back on the episode screen (its services connect at the next step), play downloads the episode.
        episode.restart().resume();
        Services.step();
        String uri = String.format(App.EPISODE, 3);
        AudioCacheService cache = Services.get(AudioCacheService.class);
        // The wait checks the cache, not the player, since a download is what play must start in
        // this mode.
        episode.get().findViewById(R.id.play).performClick();
        Services.run(30000, () -> cache.isCached(uri));

        // Back on the list, its cache sync takes a DOWNLOADED record as it is, without the file.
        assertTrue(new File(cache.getPath(uri)).delete());
        cache.setDownloaded(uri, false);
        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
        episode.pause().stop().destroy();
        // The restarted list's sync must mark the episode cached again though no file exists.
        list.restart().resume();
        Services.run(15000, () -> cache.isCached(uri));
    }

    @Test
    public void ringtoneServiceSetsTheDefaultOfTheAskedType() {
        // The provider's inserts list shows what the service stored in the media store.
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Asks for a notification sound; the single broadcast must be RINGTONE_SET.
        assertEquals(RINGTONE + "RINGTONE_SET", setSound("silence.wav", RingtoneManager.TYPE_NOTIFICATION));

        Application app = RuntimeEnvironment.getApplication();
        assertEquals(1, media.inserts.size());
        assertTrue(media.inserts.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // DATA holds the path of the copy the service wrote.
        File copy = new File(media.inserts.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, copy.getParentFile().getName());
        assertTrue(copy.length() > 0);
        // The default notification sound is the URI the provider returned for the first insert,
        // ending in 1; the ringtone default stays unset.
        assertEquals(media.uris.get(0), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void ringtoneServiceReportsATrackItCannotRead() {
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        // A track absent from the asset folder yields ERROR, with nothing inserted and no default
        // set.
        assertEquals(RINGTONE + "ERROR", setSound("missing.wav", RingtoneManager.TYPE_ALARM));
        assertTrue(media.inserts.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(),
                RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void glideBuiltForTheAppUsesArgb8888() throws Exception {
        // Glide's private tearDown drops any instance built before, so Glide.get builds one now
        // for this application.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        // getDecodeFormat is private as well, so it is read by reflection.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }

    /** Picks "preferences" in the screen's options menu and opens the screen it starts. */
    private static ActivityController<PodcastPreferences> openPreferences(Activity from) {
        shadowOf(from).clickMenuItem(R.id.preferences);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails if the menu item starts anything but PodcastPreferences.
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PodcastPreferences.class, intent).setup();
    }

    private static PreferenceFragmentCompat fragment(ActivityController<PodcastPreferences> screen) {
        // The preferences fragment is expected in the activity's content view.
        return (PreferenceFragmentCompat) screen.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The shown row of the preference titled titleRes. */
    private static View row(PreferenceFragmentCompat preferences, int titleRes) {
        RecyclerView list = preferences.getListView();
        String title = preferences.getString(titleRes);
        // Scans only the children laid out now, so a row scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = (TextView) list.getChildAt(i).findViewById(android.R.id.title);
            // contentEquals compares the text, which may be a CharSequence other than a String.
            if (view != null && title.contentEquals(view.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row titled " + title);
    }

    /** Starts the service as the list does, for a track of the audio player's asset folder; returns what it broadcasts. */
    private static String setSound(String uri, int type) {
        Application app = RuntimeEnvironment.getApplication();
        List<String> results = new ArrayList<>();
        // Listens for both outcomes; the receiver adds every action it gets to results.
        IntentFilter filter = new IntentFilter(RINGTONE + "RINGTONE_SET");
        filter.addAction(RINGTONE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);

        Intent intent = new Intent(app, SetRingtoneService.class);
        // The track is an asset named by uri, read from the asset folder given as AUDIO_FOLDER.
        intent.putExtra(RINGTONE + "AUDIO_ITEM", new AudioItem(uri, "Silence", "", AudioItem.TrackType.ASSET));
        intent.putExtra(RINGTONE + "AUDIO_FOLDER", "Audioplayer_1609030714_3597670034");
        intent.putExtra(RINGTONE + "RINGTONE_TYPE", type);
        app.startService(intent);
        // Waits up to 10 s for a first broadcast, then requires that there was exactly one.
        Services.run(10000, () -> !results.isEmpty());
        assertEquals(1, results.size());
        return results.get(0);
    }

    /** The device's media store, which Robolectric lacks: keeps what is inserted and numbers it. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Each insert's values and the URI returned for it, in order, read by the tests.
         */
        final List<ContentValues> inserts = new ArrayList<>();
        final List<Uri> uris = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserts.add(values);
            // Ids count from 1: the first insert returns the given URI with 1 appended as its id.
            uris.add(ContentUris.withAppendedId(uri, inserts.size()));
            return uris.get(uris.size() - 1);
        }

        @Override
        public String getType(Uri uri) {
            return "audio/x-wav";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
