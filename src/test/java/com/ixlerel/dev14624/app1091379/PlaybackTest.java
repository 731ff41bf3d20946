/*
 * Drives AudioService from the podcast list and the episode screen, and checks the service's state
 * and broadcasts. setUp registers a local receiver that turns every STATE_CHANGED, TRACK_CHANGED
 * and ERROR broadcast into one string in events, so a test can check the order in which states and
 * track changes arrived. Tests pick context-menu actions through menu(), click control-bar or
 * episode views, and then wait through Services.run, which takes a bound and a condition, until
 * the service reaches the expected state. audio() looks the service up afresh for every check.
 * uri(n) gives episode n's URI, and list row 0 holds episode 3.
 */
package com.ixlerel.dev14624.app1091379;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.HttpStub;

/** Playback through AudioService, driven from the podcast list and the episode screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Package prefix from which the action, extra and broadcast names below are built.
     */
    private static final String P = "com.ixlerel.dev14624.app1091379.";
    // Context menu actions of the podcast list (group ids of populateContextMenu).
    private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, STREAM = 14, PLAY = 15, PAUSE = 16,
            STOP = 17, REWIND = 18;

    /**
     * The stub App.start returned, handed back to App.stop after each test.
     */
    private HttpStub stub;
    private final Application app = RuntimeEnvironment.getApplication();
    /** STATE_CHANGED states, TRACK_CHANGED indexes ("#i") and ERROR messages ("!msg"), in order. */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        stub = App.start();
        // One filter covers all three service broadcasts, so events keeps their relative order.
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // An intent filter accepts an intent only if it holds every category the intent carries.
        // Adding DEFAULT lets broadcasts that carry it through, and broadcasts with no category
        // still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // For example, a track change to index 1 is stored as "#1", an error "bad" as
                // "!bad", and a state as its raw name such as "Playing". A TRACK_CHANGED without
                // an index shows as "#-1".
                events.add(action.endsWith("STATE_CHANGED") ? intent.getStringExtra(P + "extra.STATE")
                        : action.endsWith("TRACK_CHANGED") ? "#" + intent.getIntExtra(P + "extra.TRACK_INDEX", -1)
                        : "!" + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        App.stop(stub);
    }

    // ---- the jobs ----

    @Test
    public void streamFromListContextMenuPausesResumesRewindsAndStops() {
        Podcast_1609030714_a229c7f309 list = App.launch().get();
        // STREAM on row 0, which is episode 3, hence uri(3) below.
        menu(list, STREAM, 0);
        Services.run(10000, () -> audio().isPlaying() && audio().getCurrentPosition() > 1500);
        // indexOf gives -1 for a missing entry. The check therefore fails unless "Preparing" is
        // present and comes before the first "Playing".
        assertTrue(events.indexOf("Preparing") >= 0 && events.indexOf("Preparing") < events.indexOf("Playing"));
        assertTrue(audio().isStreaming());
        assertEquals(uri(3), audio().getCurrentItem().uri);
        // The row's status label must switch to the streaming text, and the control bar's time
        // must move off "0:00".
        Services.run(10000, () -> status(list, 0).equals(app.getString(R.string.status_streaming)));
        Services.run(3000, () -> !"0:00".equals(text(list, R.id.time_current)));
        assertEquals("Episode 3: Lists", text(list, R.id.track_title));

        menu(list, REWIND, 0);
        // One step lets the rewind reach the player. The position falls back under 500 ms, whereas
        // it was past 1500 before.
        Services.step();
        assertTrue(audio().getCurrentPosition() < 500);
        Services.run(10000, () -> audio().getCurrentPosition() >= 1000);
        menu(list, PAUSE, 0);
        Services.run(10000, () -> audio().isPaused());
        int pausedAt = audio().getCurrentPosition();
        assertTrue(pausedAt >= 1000);
        // 500 ms pass while paused, so an unchanged position shows the player really stopped
        // advancing.
        Services.runFor(500);
        assertEquals(pausedAt, audio().getCurrentPosition());

        menu(list, STREAM, 0);   // resumes where it paused
        Services.run(10000, () -> audio().isPlaying());
        assertTrue(audio().getCurrentPosition() >= pausedAt);
        menu(list, STOP, 0);
        Services.run(10000, () -> audio().isStopped());
        // After STOP, both the service's now-playing text and the list's title fall back to the
        // no_track string.
        assertEquals(app.getString(R.string.no_track), audio().getNowPlayingText());
        assertEquals(app.getString(R.string.no_track), text(list, R.id.track_title));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void episodeScreenPlaysPausesAndSeeks() {
        Podcast_1609030714_a229c7f309 list = App.launch().get();
        Podcast_1609030714_a229c7f309_Episode episode = openEpisode(list, 1);
        View play = episode.findViewById(R.id.play), pause = episode.findViewById(R.id.pause);
        TextView time = episode.findViewById(R.id.time_current);
        play.performClick();
        // A time starting "0:02" means about two seconds have played. The pause button must take
        // the play button's place.
        Services.run(10000, () -> pause.getVisibility() == View.VISIBLE && time.getText().toString().startsWith("0:02"));
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(uri(2), audio().getCurrentItem().uri);

        pause.performClick();
        Services.run(10000, () -> play.getVisibility() == View.VISIBLE);
        assertTrue(audio().isPaused());

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts as a user drag to 30000 ms. Because the
        // player is paused, the position is exactly 30000 after one step.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        Services.step();
        assertEquals(30000, audio().getCurrentPosition());
        play.performClick();
        Services.run(10000, () -> audio().isPlaying() && pause.getVisibility() == View.VISIBLE);
        assertTrue(audio().getCurrentPosition() >= 30000);
    }

    @Test
    public void controlBarMovesToPreviousAndNextTrack() {
        Podcast_1609030714_a229c7f309 list = App.launch().get();
        // Row 1 is episode 2. Next moves down the list to episode 1, and two Prev clicks climb
        // back to episode 3 at index 0.
        menu(list, STREAM, 1);
        Services.run(10000, () -> audio().isPlaying());
        list.findViewById(R.id.next).performClick();
        Services.run(10000, () -> audio().isPlaying() && uri(1).equals(audio().getCurrentItem().uri));
        list.findViewById(R.id.prev).performClick();
        Services.run(10000, () -> audio().isPlaying() && uri(2).equals(audio().getCurrentItem().uri));
        list.findViewById(R.id.prev).performClick();
        Services.run(10000, () -> audio().isPlaying() && uri(3).equals(audio().getCurrentItem().uri));
        assertEquals(0, audio().currentIndex);
    }

    /** After a Refresh, or in a list opened again, Next and Prev go on from the playing episode. */
    @Test
    public void controlBarGoesOnFromThePlayingTrackAfterARefreshOrAReopenedList() {
        ActivityController<Podcast_1609030714_a229c7f309> screen = App.launch();
        menu(screen.get(), STREAM, 1);
        Services.run(10000, () -> audio().isPlaying());
        // Kept so the refresh can be recognised by the service holding a different Playlist
        // object, compared by reference.
        Playlist before = audio().getPlaylist();
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        Services.run(10000, () -> audio().getPlaylist() != before);
        // Next must go on from the playing episode 2 to episode 1 in the refreshed list rather
        // than start over.
        screen.get().findViewById(R.id.next).performClick();
        Services.run(10000, () -> audio().isPlaying() && uri(1).equals(audio().getCurrentItem().uri));
        // The first screen is torn down and a new one launched. Prev from episode 1 reaching
        // episode 2 shows that the cursor outlives the screen.
        screen.pause().stop().destroy();
        App.launch().get().findViewById(R.id.prev).performClick();
        Services.run(10000, () -> audio().isPlaying() && uri(2).equals(audio().getCurrentItem().uri));
    }

    @Test
    public void repeatOneReplaysTheTrackAndRepeatAllWrapsAround() {
        shortTracks();
        Podcast_1609030714_a229c7f309 list = App.launch().get();
        // With one-track repeat, streaming row 2 (episode 1, the last row) must produce at least
        // two track changes while staying on uri(1).
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        menu(list, STREAM, 2);
        Services.run(15000, () -> events.stream().filter(e -> e.startsWith("#")).count() >= 2);
        assertEquals(uri(1), audio().getCurrentItem().uri);

        // Switching to all-tracks repeat makes the end of the last track wrap to index 0, episode
        // 3. "#1" never appears because the wrap goes from 2 straight to 0.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        Services.run(15000, () -> events.contains("#0"));
        Services.run(10000, () -> audio().isPlaying());
        assertEquals(uri(3), audio().getCurrentItem().uri);
        assertFalse(events.contains("#1"));
    }

    @Test
    public void downloadedEpisodePlaysFromItsCachedFile() {
        Podcast_1609030714_a229c7f309 list = App.launch().get();
        // DOWNLOAD on row 0 caches episode 3. PLAY then plays that cached file, and nothing is
        // streamed.
        menu(list, DOWNLOAD, 0);
        AudioCacheService cache = Services.get(AudioCacheService.class);
        Services.run(10000, () -> cache.isCached(uri(3)));
        menu(list, PLAY, 0);
        Services.run(10000, () -> audio().isPlaying());
        assertTrue(audio().isPlayingFromCache());
        assertFalse(audio().isStreaming());
    }

    @Test
    public void bundledAssetPlaysFromTheAssets() {
        // A playlist is built from the Audioplayer_1609030714_3597670034 resource arrays and
        // handed straight to the service, bypassing any screen. The play action with TRACK_INDEX 0
        // then starts its first track.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audioplayer_1609030714_3597670034";
        Playlist playlist = builder.fromResources(app, R.array.Audioplayer_1609030714_3597670034_track_files,
                R.array.Audioplayer_1609030714_3597670034_track_titles,
                R.array.Audioplayer_1609030714_3597670034_track_descriptions,
                R.array.Audioplayer_1609030714_3597670034_track_types).build();
        audio().setPlaylist(playlist);
        app.startService(new Intent(audio().getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 0));
        Services.run(10000, () -> audio().isPlaying());
        assertEquals("Silence", audio().getNowPlayingText());
        // Neither streaming nor cache playback, so the track comes from the bundled assets.
        assertFalse(audio().isStreaming() || audio().isPlayingFromCache());
    }

    @Test
    public void downloadAndPlayStartsTheEpisodeWhenTheDownloadFinishes() {
        Podcast_1609030714_a229c7f309 list = App.launch().get();
        // DOWNLOAD_AND_PLAY on row 1 (episode 2). By the time playback starts, the file is already
        // in the cache and is played from there.
        menu(list, DOWNLOAD_AND_PLAY, 1);
        AudioCacheService cache = Services.get(AudioCacheService.class);
        Services.run(10000, () -> audio().isPlaying());
        assertTrue(cache.isCached(uri(2)));
        assertEquals(uri(2), audio().getCurrentItem().uri);
        assertTrue(audio().isPlayingFromCache());
    }

    @Test
    public void shareWhilePlayingUsesTheNowPlayingText() {
        Podcast_1609030714_a229c7f309 list = App.launch().get();
        menu(list, STREAM, 0);
        Services.run(10000, () -> audio().isPlaying());
        shadowOf(list).clickMenuItem(R.id.share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the listening_to string filled with the title, then a space, then the
        // episode's URI.
        assertEquals(app.getString(R.string.listening_to, "Episode 3: Lists") + " " + uri(3),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---- rules the jobs rest on ----

    @Test
    public void endOfTheLastTrackWithRepeatOffStopsAndManualNextThereDoesNothing() {
        shortTracks();
        Podcast_1609030714_a229c7f309 list = App.launch().get();
        menu(list, STREAM, 2);
        Services.run(10000, () -> audio().isPlaying());
        // With repeat off, streaming the last row (episode 1) puts the playlist into Playing.
        assertEquals(AudioService.PlaybackState.Playing, audio().getPlaylist().state);
        // Next on the last track must not move: after 200 ms the current item is still uri(1).
        list.findViewById(R.id.next).performClick();
        Services.runFor(200);
        assertEquals(uri(1), audio().getCurrentItem().uri);
        // When the one-second track ends, playback stops, with only the single track change from
        // its start, and the playlist state becomes Stopped.
        Services.run(10000, () -> audio().isStopped());
        assertEquals(1, events.stream().filter(e -> e.startsWith("#")).count());
        assertEquals(AudioService.PlaybackState.Stopped, audio().getPlaylist().state);
    }

    @Test
    public void pauseWhilePreparingKeepsTheTrackPausedOncePrepared() {
        Podcast_1609030714_a229c7f309 list = App.launch().get();
        menu(list, STREAM, 0);
        // Pause is clicked straight after STREAM, before preparation ends. Once prepared, the
        // player must stay paused at position 0.
        list.findViewById(R.id.pause).performClick();
        Services.run(10000, () -> audio().isPrepared());
        Services.runFor(300);
        assertTrue(audio().isPaused());
        assertEquals(0, audio().getCurrentPosition());
    }

    @Test
    public void unplayableDataSourceReportsAnErrorAndStops() {
        // ShadowMediaPlayer throws the given IOException when this data source is set, so episode
        // 3 cannot be played.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri(3)), new IOException("bad"));
        Podcast_1609030714_a229c7f309 list = App.launch().get();
        menu(list, STREAM, 0);
        Services.run(10000, () -> events.stream().anyMatch(e -> e.startsWith("!")));
        assertTrue(audio().isStopped());
        // The error message is unable_to_play filled with the title. It reaches the broadcast and
        // replaces the list's title text, and the player is left unprepared.
        String message = app.getString(R.string.unable_to_play, "Episode 3: Lists");
        assertTrue(events.contains("!" + message));
        assertEquals(message, ((TextView) list.findViewById(R.id.track_title)).getText().toString());
        assertFalse(audio().isPrepared());
    }

    @Test
    public void autoplayWithNoPlaylistLoadsTheSavedPlaylistAndPlays() {
        ActivityController<Podcast_1609030714_a229c7f309> screen = App.launch();
        // DOWNLOAD_AND_PLAY on row 1 is asked for, and then the screen goes away before the
        // download can end.
        menu(screen.get(), DOWNLOAD_AND_PLAY, 1);
        screen.pause().stop().destroy();
        // No screen is left, and the system has dropped the player with the list it held.
        Services.destroy(AudioService.class);
        // After the service is destroyed, audio() looks it up again. Playing episode 2 at index 1
        // from the cache shows that the saved playlist and the pending play were picked up.
        Services.run(15000, () -> audio().isPlaying());
        assertEquals(uri(2), audio().getCurrentItem().uri);
        assertEquals(1, audio().currentIndex);
        assertTrue(audio().isPlayingFromCache());
    }

    // ---- helpers ----

    private static AudioService audio() {
        // Looked up on every call, so checks always see the service Services currently holds.
        return Services.get(AudioService.class);
    }

    private static String uri(int episode) {
        // The number is the episode's own number, not its row: episode 3 is row 0 and episode 1 is
        // row 2.
        return String.format(App.EPISODE, episode);
    }

    /** Picks a context menu action for a row, as the list's context menu does. */
    private static void menu(Podcast_1609030714_a229c7f309 list, int action, int position) {
        // The row position travels as the item id and the action as the group id, then goes
        // through the list's own context-item handler.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(action);
        list.onContextItemSelected(item);
    }

    private static String status(Podcast_1609030714_a229c7f309 list, int position) {
        // Reads the status label of the row bound at that adapter position.
        View row = list.recyclerView.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.episode_status)).getText().toString();
    }

    /** Taps a row and opens the episode screen it starts. */
    private static Podcast_1609030714_a229c7f309_Episode openEpisode(Podcast_1609030714_a229c7f309 list, int position) {
        list.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        Podcast_1609030714_a229c7f309_Episode episode =
                Robolectric.buildActivity(Podcast_1609030714_a229c7f309_Episode.class, intent).setup().get();
        // 300 ms of service and UI work run before the test reads the episode screen's views.
        Services.runFor(300);
        return episode;
    }

    /** Tracks of 1 s, so that they complete quickly. */
    private static void shortTracks() {
        // Every source reports a 1000 ms duration and a 100 ms preparation delay, so tracks end
        // within about a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 100));
    }
}
