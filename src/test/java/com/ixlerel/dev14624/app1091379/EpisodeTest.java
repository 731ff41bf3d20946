/*
 * Drives the episode screen the way a user reaches it. It launches the list, clicks a row, builds
 * the episode activity from the intent the list started, and waits until the title and status are
 * filled. Tests then click buttons, choose items from the toolbar menu or the play button's
 * context menu, or send broadcasts. They poll the views with Services.run until the screen
 * reflects the state of the audio and cache services. The HttpStub serves the feed and the
 * episodes, and ShadowMediaPlayer and ShadowEnvironment supply media lengths, playback errors and
 * the storage state.
 */
package com.ixlerel.dev14624.app1091379;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import server.HttpStub;

/** The episode screen, opened from the list as the user does. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {
    private static final String EP3 = String.format(App.EPISODE, 3), PREFIX = "com.ixlerel.dev14624.app1091379.";
    /** Episode 3's pubDate in the test feed. */
    private static final long PUBLISHED = ZonedDateTime.parse("Mon, 14 Dec 2026 08:00:00 GMT",
            DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
    /** Real time a step may take at most; generous, for loaded machines. */
    private static final long WAIT = 30000;
    // The screen's context menu ids.
    private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, STREAM = 14, DELETE = 19;

    private HttpStub stub;
    private ActivityController<Podcast_1609030714_a229c7f309_Episode> controller;
    private Podcast_1609030714_a229c7f309_Episode screen;

    @Before
    public void setUp() throws Exception {
        stub = App.start();
        // Storage is reported as mounted so that downloads can write their files; one test
        // switches it off for a step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        App.stop(stub);
    }

    @Test
    public void showsTheEpisodeAndFollowsNewIntentsAndTrackChanges() {
        open(0);
        assertEquals("Episode 3: Lists", text(R.id.title_text));
        // The track text is the index plus one, out of the count. Row 0 reads "1 of 3", and
        // TRACK_INDEX 2 below reads "3 of 3".
        assertEquals("1 of 3", text(R.id.track_text));
        assertEquals(DateUtils.getRelativeTimeSpanString(PUBLISHED, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString(), text(R.id.date_text));
        assertEquals("How lists are made.", text(R.id.description_text));
        assertEquals("12:30", text(R.id.time_total));

        // A new intent with TRACK_INDEX switches the shown episode without recreating the
        // activity.
        controller.newIntent(new Intent(screen, Podcast_1609030714_a229c7f309_Episode.class).putExtra("TRACK_INDEX", 2));
        assertEquals("Episode 1: Hello", text(R.id.title_text));
        assertEquals("3 of 3", text(R.id.track_text));
        assertEquals("5:00", text(R.id.time_total));

        // The service moving on (the list's Previous button) shows its new track here.
        play();
        // play() starts the episode at index 2, so PREVIOUS moves the service to index 1, Episode
        // 2. The screen follows the service's track change.
        screen.startService(new Intent(PREFIX + "audio.action.PREVIOUS", null, screen, AudioService.class));
        Services.run(WAIT, () -> text(R.id.title_text).equals("Episode 2: Sounds"));
        assertEquals("2 of 3", text(R.id.track_text));
        assertEquals("10:00", text(R.id.time_total));
    }

    @Test
    public void streamsWithBufferingAndTheSeekBarFollowsAndSeeks() {
        open(0);
        screen.findViewById(R.id.play).performClick();
        // Streaming shows "buffering" first. Pause replaces play only once playback runs, and the
        // status then reads "streaming".
        Services.run(WAIT, () -> status(R.string.buffering));
        Services.run(WAIT, () -> shown(R.id.pause) && !shown(R.id.play));
        assertTrue(status(R.string.status_streaming));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar counts milliseconds: 1000 reads "0:01", and its maximum is the episode's
        // length, App.DURATION.
        Services.run(WAIT, () -> seekBar.getProgress() >= 1000 && text(R.id.time_current).equals("0:01"));
        assertEquals(App.DURATION, seekBar.getMax());

        // A user-made change to 30000 shows "0:30" at once, while the player reaches that position
        // later, which the next line waits for.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        assertEquals("0:30", text(R.id.time_current));
        Services.run(WAIT, () -> player().getCurrentPosition() >= 30000);
    }

    @Test
    public void pausesWithABlinkingTimeThenRewindsAndStops() {
        open(0);
        play();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        Services.run(WAIT, () -> seekBar.getProgress() >= 1000);
        screen.findViewById(R.id.pause).performClick();
        Services.run(WAIT, () -> status(R.string.status_paused) && shown(R.id.play));
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time blinks: the test waits for it to go invisible and then
        // visible again.
        Services.run(WAIT, () -> time.getVisibility() == View.INVISIBLE);
        Services.run(WAIT, () -> time.getVisibility() == View.VISIBLE);

        // Rewind resets the bar and the text immediately; the player's position follows
        // asynchronously.
        assertTrue(menu().performIdentifierAction(R.id.rewind, 0));
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
        Services.run(WAIT, () -> player().getCurrentPosition() == 0);

        assertTrue(menu().performIdentifierAction(R.id.stop, 0));
        // Stopping empties the status line and leaves the time visible, which ends the blinking.
        Services.run(WAIT, () -> text(R.id.status_text).isEmpty() && time.getVisibility() == View.VISIBLE);
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void downloadPlayModeDownloadsThenPlays() {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the screen opened next already reads the download play
        // mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_play_mode_key),
                app.getString(R.string.pref_play_mode_download_value)).commit();
        open(0);
        // With storage removed, play in download mode only shows a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        screen.findViewById(R.id.play).performClick();
        assertEquals(screen.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.findViewById(R.id.play).performClick();
        Services.run(WAIT, () -> shown(R.id.pause));
        assertTrue(stub.requests.contains(EP3));
        // Playback comes from the downloaded file: the stub saw the request, and the player
        // reports playing from cache.
        assertTrue(player().isPlayingFromCache());
        assertTrue(status(R.string.status_playing));
    }

    @Test
    public void playbackAndDownloadErrorsShowOnTheStatusLine() throws IOException {
        // The media player fails on this URL with the given IOException. Play therefore ends in
        // the error status, and the play button stays shown.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EP3), new IOException("bad file"));
        open(0);
        screen.findViewById(R.id.play).performClick();
        Services.run(WAIT, () -> status(R.string.status_error));
        assertTrue(shown(R.id.play));

        stub.fail(EP3, 404);
        assertTrue(menu().performIdentifierAction(R.id.download, 0));
        // A failed download puts "Error: " and the message on the status line and hides the
        // progress bar.
        Services.run(WAIT, () -> text(R.id.status_text).startsWith("Error: "));
        assertFalse(shown(R.id.download_progress));
    }

    /** The downloader reports progress every 2 MiB: a 3 MiB file shows it once before the end. */
    @Test
    public void optionsMenuDownloadsWithProgressAndDeletes() {
        stub.serveSlowly(EP3, "audio/mpeg", new byte[3 << 20], 1);
        open(0);
        assertMenu(true, false, false);

        assertTrue(menu().performIdentifierAction(R.id.download, 0));
        ProgressBar bar = (ProgressBar) screen.findViewById(R.id.download_progress);
        Services.run(WAIT, () -> bar.isShown());
        // 3 << 20 is 3145728 bytes, and the single report comes at 2097152. In decimal units these
        // read 2.1 MB and 3.1 MB, and the bar counts KiB: 2097152 / 1024 = 2048 of 3072.
        assertEquals("Downloading 2.1 MB of 3.1 MB", text(R.id.status_text));
        assertEquals(2048, bar.getProgress());
        assertEquals(3072, bar.getMax());
        // The flags are, in order, whether download, cancel and delete are visible.
        assertMenu(false, true, false);

        Services.run(WAIT, () -> status(R.string.status_downloaded));
        assertFalse(bar.isShown());
        assertMenu(false, false, true);
        File file = new File(Services.get(AudioCacheService.class).getPath(EP3));
        assertEquals(3 << 20, file.length());

        assertTrue(menu().performIdentifierAction(R.id.delete, 0));
        Services.run(WAIT, () -> status(R.string.status_deleted));
        assertFalse(file.exists());
        assertMenu(true, false, false);
    }

    @Test
    public void contextMenuDownloadsCancelsAndDeletes() {
        stub.serveSlowly(EP3, "audio/mpeg", new byte[3 << 20], 1);
        open(0);
        Menu menu = contextMenu();
        // Before any download the menu offers download-and-play, download and stream; cancel and
        // delete are absent.
        assertEquals("[11, 12, 14]", ids(menu));
        screen.onContextItemSelected(menu.findItem(DOWNLOAD));
        Services.run(WAIT, () -> shown(R.id.download_progress));
        menu = contextMenu();
        // While the download runs, cancel is the only item.
        assertEquals("[13]", ids(menu));
        screen.onContextItemSelected(menu.findItem(CANCEL));
        Services.run(WAIT, () -> status(R.string.status_cancelled));
        assertFalse(shown(R.id.download_progress));
        assertFalse(new File(Services.get(AudioCacheService.class).getPath(EP3)).exists());

        // EP3 is served again at normal speed, so download-and-play finishes quickly.
        stub.serve(EP3, "audio/mpeg", new byte[65536]);
        screen.onContextItemSelected(contextMenu().findItem(DOWNLOAD_AND_PLAY));
        Services.run(WAIT, () -> shown(R.id.pause));
        assertTrue(player().isPlayingFromCache());
        assertEquals(65536, new File(Services.get(AudioCacheService.class).getPath(EP3)).length());

        menu = contextMenu();
        // Once the episode is cached, download, cancel and stream are gone, and delete is offered.
        assertTrue(menu.findItem(DOWNLOAD) == null && menu.findItem(CANCEL) == null && menu.findItem(STREAM) == null);
        screen.onContextItemSelected(menu.findItem(DELETE));
        Services.run(WAIT, () -> status(R.string.status_deleted));
        assertFalse(new File(Services.get(AudioCacheService.class).getPath(EP3)).exists());
    }

    @Test
    public void goesToTheCurrentTrackSharesAndOpensPreferences() {
        open(0);
        play();
        // The go-to-current-track item is hidden while the shown episode is the playing one, and
        // it appears once another track is shown.
        assertFalse(menu().findItem(R.id.goto_current_track).isVisible());
        controller.newIntent(new Intent(screen, Podcast_1609030714_a229c7f309_Episode.class).putExtra("TRACK_INDEX", 2));
        Services.run(WAIT, () -> menu().findItem(R.id.goto_current_track).isVisible());
        assertTrue(menu().performIdentifierAction(R.id.goto_current_track, 0));
        assertEquals("Episode 3: Lists", text(R.id.title_text));

        assertTrue(menu().performIdentifierAction(R.id.share, 0));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The date in the shared text uses the same DateUtils flags, so the expectation follows
        // the locale.
        String date = DateUtils.formatDateTime(screen, PUBLISHED, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
        assertEquals("Listening to Episode 3: Lists (Ann Example, Example Podcast, " + date + ") " + EP3,
                share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(menu().performIdentifierAction(R.id.preferences, 0));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Times from one hour on read "h:mm:ss", both the length and the position. */
    @Test
    public void longEpisodesShowHours() {
        // The media info sets a length of 3723000 ms, which is 1 h 2 min 3 s and reads "1:02:03";
        // the seek to 3600000 below reads "1:00:00".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP3), new ShadowMediaPlayer.MediaInfo(3723000, 100));
        open(0);
        play();
        Services.run(WAIT, () -> text(R.id.time_total).equals("1:02:03"));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3600000, true);
        assertEquals("1:00:00", text(R.id.time_current));
    }

    /**
     * The bar keeps the ratio of sizes past the int range of bytes, and hides when done; an unknown
     * total shows the byte count alone.
     */
    @Test
    public void downloadProgressFitsLargeFilesAndUnknownTotals() {
        open(0);
        ProgressBar bar = (ProgressBar) screen.findViewById(R.id.download_progress);
        // Both sizes exceed Integer.MAX_VALUE (2147483647), yet the bar still shows exactly half
        // of its maximum.
        progress(2500000000L, 5000000000L);
        assertTrue(bar.isShown());
        assertEquals(bar.getMax() / 2, bar.getProgress());
        assertEquals("Downloading 2.5 GB of 5.0 GB", text(R.id.status_text));

        // A total of 0 means the size is unknown: only the count is shown, and 1500 bytes reads
        // "1.5 kB".
        progress(1500, 0);
        assertEquals("Downloading 1.5 kB", text(R.id.status_text));
        assertTrue(bar.isShown());

        // A report where the count equals the total hides the bar.
        progress(5000000000L, 5000000000L);
        assertFalse(bar.isShown());
    }

    private void progress(long done, long total) {
        // Sends the broadcast FileDownloader would send for EP3. Services.step() then lets the
        // screen handle it before the caller checks the views.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
new Intent(PREFIX + "FileDownloader.broadcast.PROGRESS")
                .putExtra(PREFIX + "extra.FROM_URI", EP3).putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
        Services.step();
    }

    /** Opens the episode at the list's row as the user does, and runs until it shows with its status. */
    private void open(int row) {
        Podcast_1609030714_a229c7f309 list = App.launch().get();
        // The click starts the episode activity through the list. That intent is taken from the
        // list and used to build the screen, so the screen sees exactly the extras the list sets.
        list.recyclerView.getChildAt(row).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        controller = Robolectric.buildActivity(Podcast_1609030714_a229c7f309_Episode.class, intent).setup();
        screen = controller.get();
        // Waits for both the title and the status, so that each test starts from a fully filled
        // screen.
        Services.run(WAIT, () -> !text(R.id.title_text).isEmpty() && !text(R.id.status_text).isEmpty());
    }

    private void play() {
        screen.findViewById(R.id.play).performClick();
        Services.run(WAIT, () -> shown(R.id.pause));
    }

    private Menu menu() {
        // One step runs before the menu is read, so that changes from the last broadcast reach the
        // toolbar's items.
        Services.step();
        return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private void assertMenu(boolean download, boolean cancel, boolean delete) {
        Menu menu = menu();
        assertEquals(download, menu.findItem(R.id.download).isVisible());
        assertEquals(cancel, menu.findItem(R.id.cancel_download).isVisible());
        assertEquals(delete, menu.findItem(R.id.delete).isVisible());
    }

    /** The menu a long press on the play button opens. */
    private Menu contextMenu() {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills the builder through the play button's context-menu listener, as a long press
        // would.
        screen.findViewById(R.id.play).createContextMenu(menu);
        return menu;
    }

    private static String ids(Menu menu) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            ids.append(i > 0 ? ", " : "").append(menu.getItem(i).getItemId());
        }
        return "[" + ids + "]";
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean status(int res) {
        return text(R.id.status_text).equals(screen.getString(res));
    }

    private static AudioService player() {
        return Services.get(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
