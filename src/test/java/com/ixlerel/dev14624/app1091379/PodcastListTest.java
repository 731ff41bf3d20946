/*
 * Drives the podcast list screen through Robolectric against an HTTP stub that serves, fails or
 * slows the feed and the episode files. The tests check what each row shows, the tap, long-press
 * and options-menu actions, and how audio cache records are synced after loading or reconnecting.
 * Every test gets a fresh stub from App.start() and launches the screen through launch(), which
 * keeps the newest activity in screen so that row(), text(), longPress() and the menu helpers act
 * on it. Nothing moves on its own: the tests advance the app with Services.step() and
 * Services.run(), which also deliver the intents the services were started with. Positions count
 * from the newest episode, so row 0 is episode 3 and row 2 is episode 1.
 */
package com.ixlerel.dev14624.app1091379;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import server.HttpStub;

@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {
    /**
     * Name of the list's cache file in app storage; restartWithCache writes it and clears the map
     * registered under the same name, so the next cache service reads the file.
     */
    private static final String CACHE_FILE = "Podcast_1609030714_a229c7f309_cache.dat";
    /**
     * Share text expected for episode 3, the newest (row 0), both from its context menu and from
     * the options menu once it is the list's track.
     */
    private static final String SHARE_EPISODE_3 = "Listening to Episode 3: Lists (Example Podcast, Ann Example, Dec 14, 2026) "
            + episode(3);
    /**
     * New for every test; tests tell it to fail, slow down or replace a resource, and read the
     * requests it received.
     */
    private HttpStub stub;
    /**
     * The activity last started by launch(); replaced on every relaunch so the helpers act on the
     * screen shown now.
     */
    private Podcast_1609030714_a229c7f309 screen;

    @Before
    public void setUp() throws Exception {
        stub = App.start();
    }

    @After
    public void tearDown() {
        App.stop(stub);
    }

    @Test
    public void launcherShowsTheFeedsEpisodes() {
        // With no scrolling, getChildAt counts laid-out rows from the top, which matches the
        // adapter positions: child 0 is the newest item.
        Podcast_1609030714_a229c7f309 screen = App.launch().get();
        RecyclerView list = screen.recyclerView;
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Episode 3: Lists", ((TextView) list.getChildAt(0).findViewById(R.id.episode_title)).getText().toString());
        assertEquals("Episode 1: Hello", ((TextView) list.getChildAt(2).findViewById(R.id.episode_title)).getText().toString());
    }

    // ---- The jobs, from the launcher ----

    @Test
    public void rowsShowTitleDateAndCacheStatus() {
        launch();
        // The row updates asynchronously, so the test waits on row 1's text rather than asserting
        // at once.
        Services.get(AudioCacheService.class).setStatus(episode(2), CacheItem.Status.PAUSED);
        Services.run(20000, () -> "Paused".equals(text(1, R.id.episode_status)));
        assertEquals("Episode 2: Sounds", text(1, R.id.episode_title));
        assertEquals("Dec 7, 2026", text(1, R.id.episode_date));
        // Episode 3 has no cache record in this test, so its status text is empty.
        assertEquals("", text(0, R.id.episode_status));
    }

    @Test
    public void tapOpensTheEpisodeScreenOnThatEpisode() {
        launch();
        // Position 1 is episode 2; the intent must carry that position as TRACK_INDEX.
        row(1).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast_1609030714_a229c7f309_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
        // Starts the episode screen with the very intent the list sent, then waits for it to show
        // that track's title.
        View episode = Robolectric.buildActivity(Podcast_1609030714_a229c7f309_Episode.class, intent).setup().get()
                .findViewById(R.id.title_text);
        Services.run(20000, () -> "Episode 2: Sounds".equals(((TextView) episode).getText().toString()));
    }

    @Test
    public void scrollPositionIsKeptAcrossARestart() {
        // Forty items, written newest first (40 down to 1), so position 25 lies well below the
        // first screen.
        StringBuilder feed = new StringBuilder("<rss version=\"2.0\"><channel><title>Long</title>");
        for (int i = 40; i > 0; i--) {
            feed.append("<item><title>Episode ").append(i).append("</title><enclosure url=\"")
                    .append(episode(i)).append("\" type=\"audio/mpeg\"/></item>");
        }
        // Served before launch so the screen loads this feed instead of the usual three-episode
        // one.
        stub.serve(App.FEED, "application/rss+xml", feed.append("</channel></rss>").toString().getBytes());
        ActivityController<Podcast_1609030714_a229c7f309> first = launch();
        screen.layoutManager.scrollToPositionWithOffset(25, 0);
        // Scrolling lands only after a layout pass, so the test waits for it.
        Services.run(20000, () -> screen.layoutManager.findFirstCompletelyVisibleItemPosition() == 25);
        // The first activity is fully destroyed; the second must restore the position by itself,
        // which is checked without waiting.
        first.pause().stop().destroy();
        launch();
        assertEquals(25, screen.layoutManager.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void longPressMenuFollowsTheCacheStateAndItsItemsWork() {
        launch();
        AudioCacheService cache = Services.get(AudioCacheService.class);
        // The menu for an episode with nothing cached.
        assertEquals(asList("Download and play", "Download", "Stream", "Share"), longPress(0));
        choose(0, "Download");
        // Both the cache record and the row's text must catch up before the file is checked.
        Services.run(20000, () -> cache.isCached(episode(3)) && "Downloaded".equals(text(0, R.id.episode_status)));
        File file = new File(cache.getPath(episode(3)));
        // The downloaded file must hold the whole body, 65536 bytes.
        assertEquals(65536, file.length());

        // Once cached, the download items give way to play and delete.
        assertEquals(asList("Play", "Delete download", "Share"), longPress(0));
        choose(0, "Share");
        assertEquals(SHARE_EPISODE_3, sharedText());
        choose(0, "Delete download");
        // Deleting must remove both the file on disk and the record, then report with a toast.
        Services.run(20000, () -> !file.exists() && !cache.isCached(episode(3)));
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuGoesToTheCurrentTrackWhileThisListPlays() {
        launch();
        // Hidden while nothing from this list plays.
        assertFalse(optionsMenu().findItem(R.id.goto_current_track).isVisible());
        // Streams row 2, episode 1, and waits until it plays.
        AudioService player = play(2);
        screen.supportInvalidateOptionsMenu(); // as opening the menu again does
        assertTrue(optionsMenu().findItem(R.id.goto_current_track).isVisible());
        select(R.id.goto_current_track);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast_1609030714_a229c7f309_Episode.class.getName(), intent.getComponent().getClassName());
        // The episode screen opens on the playing track's index, 2, and playback goes on.
        assertEquals(2, intent.getIntExtra("TRACK_INDEX", -1));
        assertTrue(player.isPlaying());
    }

    @Test
    public void optionsMenuStopsPlaybackAndSharesTheListsTrack() {
        launch();
        select(R.id.share);
        // With nothing played yet, share sends a generic text that names no episode.
        assertEquals("Listening to Podcast Player", sharedText());
        AudioService player = play(0);
        // Stopping keeps the list's track: the share afterwards still names episode 3.
        select(R.id.stop);
        Services.run(20000, player::isStopped);
        select(R.id.share);
        assertEquals(SHARE_EPISODE_3, sharedText());
    }

    /** On a phone of 360 dp, Refresh and its spinner are in the toolbar. */
    @Test
    @Config(qualifiers = "w360dp")
    public void optionsMenuRefreshShowsTheSpinnerUntilTheFeedIsReloadedOrFails() throws IOException {
        launch();
        // The first refresh meets a server error; the spinner must still go away and the three
        // loaded episodes must stay.
        stub.fail(App.FEED, 500);
        select(R.id.refresh);
        // While a refresh runs, the refresh item's action view is the spinner; spinner() is null
        // once it is removed.
        assertTrue(spinner() instanceof ProgressBar && spinner().isShown());
        Services.run(20000, () -> spinner() == null);
        assertEquals(3, screen.recyclerView.getAdapter().getItemCount());

        // Inserts a fourth episode before the first item of the bundled feed, so it becomes row 0.
        String feed = new String(App.resource("/feed/feed.xml"), "UTF-8").replaceFirst("<item>",
                "<item><title>Episode 4: News</title><enclosure url=\"" + episode(4) + "\" type=\"audio/mpeg\"/></item><item>");
        // Served slowly so the spinner can be seen before the new feed arrives.
        stub.serveSlowly(App.FEED, "application/rss+xml", feed.getBytes("UTF-8"), 300);
        select(R.id.refresh);
        assertTrue(spinner() instanceof ProgressBar);
        Services.run(20000, () -> screen.recyclerView.getAdapter().getItemCount() == 4 && spinner() == null);
        assertEquals("Episode 4: News", text(0, R.id.episode_title));
    }

    @Test
    public void optionsMenuKeepsTheRepeatModeAndOpensThePreferences() {
        launch();
        // Repeat mode is stored in this preferences file under REPEAT_MODE, as the enum's name.
        SharedPreferences prefs = screen.getSharedPreferences("com.ixlerel.dev14624.app1091379.SoundBoardActivity", 0);
        Playlist playing = Services.get(AudioService.class).getPlaylist();
        // items and modes pair up by index: single gives ONE_TRACK, all gives ALL_TRACKS, off
        // gives OFF.
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < items.length; i++) {
            select(items[i]);
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
            // Each choice must reach the playlist the player holds, not only the stored
            // preference.
            assertEquals(modes[i], playing.repeatMode);
        }
        select(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cacheSyncAfterLoadingMatchesTheFilesOnDisk() throws IOException {
        ActivityController<Podcast_1609030714_a229c7f309> controller = launch();
        // Entry fields are episode, status, downloaded flag and file name. gone.mp3 is not on disk
        // and two.mp3 is, so with the file check at its default, episode 3's record is dropped and
        // episode 2's kept; episode 1's PLAYING record must become STOPPED since nothing plays
        // after the restart.
        restartWithCache(controller, "3 DOWNLOADED true gone.mp3", "2 DOWNLOADED false two.mp3", "1 PLAYING false");
        AudioCacheService cache = Services.get(AudioCacheService.class);
        Services.run(20000, () -> cache.getStatus(episode(1)) == CacheItem.Status.STOPPED
                && "Stopped".equals(text(2, R.id.episode_status)));
        assertFalse(cache.isCached(episode(3)));
        assertTrue(cache.isCached(episode(2)));
    }

    @Test
    public void cacheSyncOnConnectingFollowsThePlayer() {
        ActivityController<Podcast_1609030714_a229c7f309> controller = launch();
        // The player streams episode 1 (row 2).
        play(2);
        AudioCacheService cache = Services.get(AudioCacheService.class);
        // Records that disagree with the player: episode 3 claims to stream, episode 1 claims to
        // be paused.
        cache.setStatus(episode(3), CacheItem.Status.STREAMING);
        cache.setStatus(episode(1), CacheItem.Status.PAUSED);
        // A stop and restart makes the screen connect to the services again, which runs the sync.
        controller.pause().stop().restart().start().resume();
        // The sync follows the player: the track it streams becomes STREAMING and the other
        // STOPPED.
        Services.run(20000, () -> cache.getStatus(episode(3)) == CacheItem.Status.STOPPED
                && cache.getStatus(episode(1)) == CacheItem.Status.STREAMING);
        Services.run(20000, () -> "Streaming".equals(text(2, R.id.episode_status)));
    }

    // ---- Rules the jobs rest on ----

    @Test
    public void downloadAndPlayPlaysTheEpisodeFromTheCache() {
        launch();
        // Row 1 is episode 2.
        choose(1, "Download and play");
        AudioService player = Services.get(AudioService.class);
        // Playback must come from the downloaded file, not from a stream.
        Services.run(20000, () -> player.isPlaying() && player.isPlayingFromCache());
        assertEquals(episode(2), player.getCurrentItem().uri);
    }

    @Test
    public void aFailedDownloadIsOfferedAgainAndARunningOneCanBeCancelled() {
        // Episode 2 fails with a 404; episode 3 arrives slowly so its download is still running
        // when its menu is opened.
        stub.fail(episode(2), 404);
        stub.serveSlowly(episode(3), "audio/mpeg", new byte[65536], 200);
        launch();
        choose(1, "Download");
        Services.run(20000, () -> "Download failed".equals(text(1, R.id.episode_status)));
        // A failed download gets the same menu as an episode never downloaded.
        assertEquals(asList("Download and play", "Download", "Stream", "Share"), longPress(1));
        choose(0, "Download");
        Services.run(20000, () -> "Downloading".equals(text(0, R.id.episode_status)));
        // While downloading, only cancel and share are offered.
        assertEquals(asList("Cancel download", "Share"), longPress(0));
        choose(0, "Cancel download");
        Services.run(20000, () -> "Download cancelled".equals(text(0, R.id.episode_status)));
    }

    @Test
    public void cacheSyncWithoutTheFileCheckKeepsTheRecordsAndResumesQueuedDownloads() throws IOException {
        ActivityController<Podcast_1609030714_a229c7f309> controller = launch();
        // Turned off before restartWithCache, so the sync that follows the restart runs without
        // the file check.
        PreferenceManager.getDefaultSharedPreferences(screen).edit()
                .putBoolean(screen.getString(R.string.pref_cache_file_check_key), false).commit();
        // Both DOWNLOADED records name a file that is not on disk; episode 1 is QUEUED.
        restartWithCache(controller, "3 DOWNLOADED true gone.mp3", "2 DOWNLOADED false gone.mp3", "1 QUEUED false");
        AudioCacheService cache = Services.get(AudioCacheService.class);
        // The queued download resumes, seen as a request for episode 1 at the stub; episode 2's
        // record survives without its file.
        Services.run(20000, () -> stub.requests.contains(episode(1)) && cache.isCached(episode(2)));
        assertTrue(cache.isCached(episode(3)));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(episode(2)));
    }

    // ---- Helpers ----

    private static String episode(int number) {
        // App.EPISODE takes the episode number, so one number gives the same URI at the stub, in
        // the cache and in the player.
        return String.format(App.EPISODE, number);
    }

    /**
     * Every launch replaces screen, so the helpers below act on the newest activity; the
     * controller is returned for lifecycle steps such as pause, stop and restart.
     */
    private ActivityController<Podcast_1609030714_a229c7f309> launch() {
        ActivityController<Podcast_1609030714_a229c7f309> controller = App.launch();
        screen = controller.get();
        return controller;
    }

    private View row(int position) {
        // Null when the position has no laid-out view, for example when scrolled off or not yet
        // bound.
        return screen.layoutManager.findViewByPosition(position);
    }

    private String text(int position, int id) {
        // Returns null instead of throwing while the row is missing, so Services.run conditions
        // keep waiting.
        return row(position) == null ? null : ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** Long-presses the row and returns the items of the context menu the screen shows for it. */
    private List<String> longPress(int position) {
        // The long click must be handled; the context menu then shows as an AlertDialog whose list
        // items are the MenuItems.
        assertTrue(row(position).performLongClick());
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private void choose(int position, String title) {
        // Opens the menu afresh, so the titles reflect the row's state at this moment; the
        // assertion message names a missing title.
        int index = longPress(position).indexOf(title);
        assertTrue(title, index >= 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        // Delivers what the click queued, such as services it started.
        Services.step();
    }

    /** Streams the episode at the position through its context menu, until it plays. */
    private AudioService play(int position) {
        choose(position, "Stream");
        AudioService player = Services.get(AudioService.class);
        Services.run(20000, player::isPlaying);
        return player;
    }

    /** The options menu as the action bar holds it. */
    private Menu optionsMenu() {
        // Stepping first lets a pending menu rebuild run before the menu is read.
        Services.step();
        return findMenuView(screen.getWindow().getDecorView()).getMenu();
    }

    private static ActionMenuView findMenuView(View view) {
        if (view instanceof ActionMenuView) {
            return (ActionMenuView) view;
        }
        // Depth-first over children; the loop never runs for a view that is not a ViewGroup, and
        // the first match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ActionMenuView found = findMenuView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View spinner() {
        // The refresh item carries an action view only while a refresh runs.
        return MenuItemCompat.getActionView(optionsMenu().findItem(R.id.refresh));
    }

    private void select(int itemId) {
        // Fails when the menu has no item with that id that performs an action.
        assertTrue(optionsMenu().performIdentifierAction(itemId, 0));
        Services.step();
    }

    private String sharedText() {
        // Consumes the next started activity, which must be a share.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Stops the screen and the services, writes the list's cache file as a run before this one
     * left it (entries "episode status downloaded [fileName]"; "two.mp3" and "three.mp3" are on
     * disk) and starts the screen again: new services load the file.
     */
    private void restartWithCache(ActivityController<Podcast_1609030714_a229c7f309> controller, String... entries)
            throws IOException {
        // Paused and stopped but not destroyed, so the same activity restarts at the end.
        controller.pause().stop();
        Services.destroyAll();
        // The destroyed cache service registered its map on the way out: the new one loads the file.
        AudioCacheService.putMap(CACHE_FILE, null);
        Services.init();
        String directory = Services.get(AudioCacheService.class).getDirectory();
        // createNewFile returns false for a file that already exists, so the assertion also
        // requires that neither was there.
        assertTrue(new File(directory, "two.mp3").createNewFile() && new File(directory, "three.mp3").createNewFile());
        // Layout the cache service reads: a count, then per entry the episode URI, the status
        // name, the downloaded flag, an int written as -1, the file name or empty, and two empty
        // strings.
        try (DataOutputStream out = new DataOutputStream(screen.openFileOutput(CACHE_FILE, 0))) {
            out.writeInt(entries.length);
            for (String entry : entries) {
                // "1 PLAYING false" has three fields, so its file name is written empty.
                String[] field = entry.split(" ");
                out.writeUTF(episode(Integer.parseInt(field[0])));
                out.writeUTF(field[1]);
                out.writeBoolean(Boolean.parseBoolean(field[2]));
                out.writeInt(-1);
                out.writeUTF(field.length > 3 ? field[3] : "");
                out.writeUTF("");
                out.writeUTF("");
            }
        }
        // Restarting the same activity makes it bind to the new services.
        controller.restart().start().resume();
    }
}
