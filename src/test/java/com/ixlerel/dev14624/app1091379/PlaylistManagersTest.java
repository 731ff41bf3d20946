/*
 * Exercises the playlist managers' load, expand, save and cancel jobs through the broadcasts they
 * send. record registers a local receiver for one manager's action prefix and turns each broadcast
 * into the action's last part plus its STATUS extra, so a test can compare the whole sequence with
 * one list. The podcast list's manager is driven by launching and closing the screen and through
 * its Refresh and repeat menu items, while the two Audioplayer managers get their intents started
 * directly. The stub's request list shows whether the feed was fetched. The saved file is read,
 * rewritten, broken or replaced by a pipe to set up the stale, unreadable and blocking cases.
 */
package com.ixlerel.dev14624.app1091379;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.HttpStub;

/** The podcast list's playlist jobs, the three PlaylistManagers, and the feed and cursor rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * The podcast list manager's saved playlist in the app's files directory; the tests read it,
     * rewrite it or create it beforehand.
     */
    private static final String FILE = "Podcast_1609030714_a229c7f309_playlist.json";
    /**
     * Prefix of the extra keys that all three managers' intents use, including STATUS on their
     * broadcasts.
     */
    private static final String EXTRA = "com.ixlerel.dev14624.app1091379.PlaylistManager.extra.";
    private static final String SAVED = "PLAYLIST_SAVED";
    /**
     * The cancel action is built from the podcast manager's own prefix, so only that manager
     * receives it.
     */
    private static final String CANCEL = Podcast_1609030714_a229c7f309_PlaylistManager.getActionPrefix() + "action.CANCEL";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The stub App.start returned. Its requests list records the fetched URLs, and tests clear it
     * to see only the fetches of one step.
     */
    private HttpStub stub;
    /** Broadcasts of the podcast list's manager: the action's last part and its STATUS extra. */
    private List<String> events;

    @Before
    public void setUp() throws Exception {
        stub = App.start();
        // Recorded afresh before each test, so events holds only the podcast manager's broadcasts
        // since setUp.
        events = record(Podcast_1609030714_a229c7f309_PlaylistManager.getActionPrefix());
    }

    @After
    public void tearDown() {
        App.stop(stub);
    }

    @Test
    public void firstStartExpandsTheFeedAndSavesIt_laterStartLoadsTheSavedFileWithoutFetching() {
        ActivityController<Podcast_1609030714_a229c7f309> first = App.launch();
        awaitSaved();
        // On a first start there is no file, so the load reports NOT_FOUND, the feed is expanded
        // and the result is saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", SAVED), events);
        assertEquals(3, first.get().recyclerView.getAdapter().getItemCount());
        // close leaves events and stub.requests empty, so the second launch's sequence and fetches
        // can be compared from nothing.
        close(first);
        Podcast_1609030714_a229c7f309 later = App.launch().get();
        awaitSaved();
        // PLAYLIST_LOADED goes out only for a FRESH file; the list saves what it loaded.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", SAVED), events);
        // No request at all: the later start is served from the saved file alone.
        assertEquals(Arrays.asList(), stub.requests);
        assertEquals(3, later.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void menuRefreshFetchesTheFeedAgain_aFeedThatCannotBeFetchedStopsTheSpinner() {
        Podcast_1609030714_a229c7f309 screen = App.launch().get();
        awaitSaved();
        events.clear();
        stub.requests.clear();
        // performIdentifierAction runs the item's handler the way a tap would.
        menu(screen).performIdentifierAction(R.id.refresh, 0);
        // While the refresh works, the item carries an action view, the spinner. It is removed
        // again once the refresh fails.
        assertNotNull(MenuItemCompat.getActionView(menu(screen).findItem(R.id.refresh)));
        awaitSaved();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", SAVED), events);
        assertEquals(Arrays.asList(App.FEED), stub.requests);

        events.clear();
        // After stub.fail on the feed URL with 500, the refresh ends in ERROR ERROR_EXPANDING, and
        // the list keeps its three rows from before.
        stub.fail(App.FEED, 500);
        menu(screen).performIdentifierAction(R.id.refresh, 0);
        assertNotNull(MenuItemCompat.getActionView(menu(screen).findItem(R.id.refresh)));
        Services.run(5000, () -> !events.isEmpty());
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), events);
        assertNull(MenuItemCompat.getActionView(menu(screen).findItem(R.id.refresh)));
        assertEquals(3, screen.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void cancelDuringALoadEndsInCancelledLoading() throws Exception {
        // A named pipe as the saved file holds the manager's read until the test writes to it.
        File saved = app.getFileStreamPath(FILE);
        // The files directory may not exist yet, and mkfifo needs it. The exit code 0 assertion
        // ensures the pipe exists before the screen starts.
        saved.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("mkfifo", saved.getPath()).start().waitFor());
        Robolectric.buildActivity(Podcast_1609030714_a229c7f309.class).setup();
        // Opening a named pipe for reading blocks until a writer opens it, so the manager stays in
        // LOADING here.
        Services.run(5000, () -> status() == PlaylistStatus.LOADING);
        // CANCEL is sent while the read is held, and one step delivers it.
        app.startService(new Intent(CANCEL, null, app, Podcast_1609030714_a229c7f309_PlaylistManager.class));
        Services.step();
        // The writer runs on its own thread because opening the pipe for writing can itself wait.
        // Its single '{' releases the read, yet the result must be the cancel, not a parse error.
        new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(saved)) {
                out.write('{');
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }).start();
        Services.run(5000, () -> !events.isEmpty());
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), events);
    }

    @Test
    public void cancelDuringAnExpansionEndsInCancelledExpanding() throws IOException {
        // The feed is served slowly with 2000, so the expansion is still running when CANCEL
        // arrives.
        stub.serveSlowly(App.FEED, "application/rss+xml", App.resource("/feed/feed.xml"), 2000);
        Podcast_1609030714_a229c7f309 screen = Robolectric.buildActivity(Podcast_1609030714_a229c7f309.class).setup().get();
        // After the feed request has been made and 300 ms more have passed, the manager reports
        // EXPANDING.
        Services.run(5000, () -> stub.requests.contains(App.FEED));
        Services.runFor(300);
        assertEquals(PlaylistStatus.EXPANDING, status());
        app.startService(new Intent(CANCEL, null, app, Podcast_1609030714_a229c7f309_PlaylistManager.class));
        long start = System.currentTimeMillis();
        Services.step();
        // CANCEL arrives on the main thread, which must not wait for the feed's next chunk.
        assertTrue(System.currentTimeMillis() - start < 1000);
        // No file existed (NOT_FOUND) and the expansion was cancelled, so no list ever reached the
        // screen and its adapter stays null.
        Services.run(8000, () -> events.size() == 2);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR CANCELLED_EXPANDING"), events);
        assertNull(screen.recyclerView.getAdapter());
    }

    @Test
    public void audioplayerManagersLoadExpandAndSaveUnderTheirOwnNames() {
        // Each manager is seeded with a playlist built from ("a","A"), so a size of 3 afterwards
        // can only come from the expansion.
        Audioplayer_1609030714_3597670034_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("a", "A").build());
        // The same load, expand, save and load sequence runs with each manager's own prefix, file
        // name and status and playlist accessors.
        loadExpandSaveLoad(Audioplayer_1609030714_3597670034_PlaylistManager.class,
                Audioplayer_1609030714_3597670034_PlaylistManager.getPrefix(),
                Audioplayer_1609030714_3597670034_PlaylistManager.createLoadIntent(app, "a.json"),
                () -> Audioplayer_1609030714_3597670034_PlaylistManager.readStatus(app),
                Audioplayer_1609030714_3597670034_PlaylistManager::getCurrentPlaylist);
        Audioplayer_1609030714_303941be6d_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder("b", "B").build());
        loadExpandSaveLoad(Audioplayer_1609030714_303941be6d_PlaylistManager.class,
                Audioplayer_1609030714_303941be6d_PlaylistManager.getPackagePrefix(),
                Audioplayer_1609030714_303941be6d_PlaylistManager.createLoadIntent(app, "b.json"),
                () -> Audioplayer_1609030714_303941be6d_PlaylistManager.getStatus(app),
                Audioplayer_1609030714_303941be6d_PlaylistManager::getLoadedPlaylist);
        // No podcast screen was launched here, and the podcast manager's status stays UNKNOWN
        // after the other managers' work.
        assertEquals(PlaylistStatus.UNKNOWN, status());
    }

    // Rules the jobs rest on.

    @Test
    public void aSavedFileOlderThanADayIsStaleAndTheFeedIsExpandedAgain() throws IOException {
        ActivityController<Podcast_1609030714_a229c7f309> first = App.launch();
        awaitSaved();
        close(first);
        File saved = app.getFileStreamPath(FILE);
        String json = new String(Files.readAllBytes(saved.toPath()), UTF_8);
        // find() takes only the first "timestamp" number in the saved JSON.
        Matcher stamp = Pattern.compile("\"timestamp\":(\\d+)").matcher(json);
        stamp.find();
        // 86400000 ms is a day and 60000 a minute. A stamp of 1000000000000 becomes 999913540000,
        // just over a day old.
        long dayAndAMinute = 86400000L + 60000L;
        Files.write(saved.toPath(), json.replace(stamp.group(),
                "\"timestamp\":" + (Long.parseLong(stamp.group(1)) - dayAndAMinute)).getBytes(UTF_8));

        App.launch();
        awaitSaved();
        // The aged file is reported STALE, and the feed is fetched and expanded again.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", SAVED), events);
        assertEquals(Arrays.asList(App.FEED), stub.requests);
    }

    @Test
    public void aSavedFileThatIsNoPlaylistIsNotLoadedWithErrorLoading() throws IOException {
        app.getFilesDir().mkdirs();
        // The same unparsable "{" is written under all three managers' file names.
        for (String file : new String[] {FILE, "a.json", "b.json"}) {
            Files.write(app.getFileStreamPath(file).toPath(), "{".getBytes(UTF_8));
        }
        // Receivers for both Audioplayer prefixes are registered before their loads start, so no
        // broadcast is missed.
        List<String> a = record(Audioplayer_1609030714_3597670034_PlaylistManager.getPrefix());
        List<String> b = record(Audioplayer_1609030714_303941be6d_PlaylistManager.getPackagePrefix());
        App.launch();
        app.startService(Audioplayer_1609030714_3597670034_PlaylistManager.createLoadIntent(app, "a.json"));
        app.startService(Audioplayer_1609030714_303941be6d_PlaylistManager.createLoadIntent(app, "b.json"));
        // The podcast manager still expands and saves after its failed load, so awaitSaved ends.
        // Each Audioplayer manager sends exactly one broadcast.
        awaitSaved();
        Services.run(5000, () -> a.size() + b.size() == 2);
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", events.get(0));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), a);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), b);
    }

    @Test
    public void feedItemsGiveTheEpisodesFields() {
        Podcast_1609030714_a229c7f309 screen = App.launch().get();
        // Each string is title|uri|pubDate|author|source|duration|description, as episodes() joins
        // them, in list order.
        assertEquals(Arrays.asList(
                "Episode 3: Lists|http://podcast.example.com/audio/episode3.mp3|Mon, 14 Dec 2026 08:00:00 GMT|Ann Example|Example Podcast|750|How lists are made.",
                "Episode 2: Sounds|http://podcast.example.com/audio/episode2.mp3|Mon, 07 Dec 2026 08:00:00 GMT|Bob Example|Example Podcast|600|What sounds are.",
                "Episode 1: Hello|http://podcast.example.com/audio/episode1.mp3|Mon, 30 Nov 2026 08:00:00 GMT|Ann Example|Example Podcast|300|The first one."),
                episodes(screen));
        // The row's date label is the pubDate's instant formatted by DateUtils with the date shown
        // and names abbreviated.
        assertEquals(DateUtils.formatDateTime(app, Instant.parse("2026-12-14T08:00:00Z").toEpochMilli(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL),
                ((TextView) screen.recyclerView.getChildAt(0).findViewById(R.id.episode_date)).getText().toString());

        // An item without enclosure is left out, a plain <author> serves, and the title of the
        // channel's image is not the source.
        stub.serve(App.FEED, "application/rss+xml", ("<rss version=\"2.0\"><channel><title>Other Show</title>"
                + "<image><title>Logo</title><url>http://podcast.example.com/logo.png</url></image>"
                + "<item><title>Notes only</title></item>"
                + "<item><title>Talk</title><author>cy@example.com (Cy)</author>"
                + "<enclosure url=\"http://podcast.example.com/audio/talk.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>").getBytes(UTF_8));
        events.clear();
        menu(screen).performIdentifierAction(R.id.refresh, 0);
        awaitSaved();
        // Only the item with an enclosure is kept. Missing fields print as null and the duration
        // as 0, the plain author text is used, and the source is the channel title, not the
        // image's "Logo".
        assertEquals(Arrays.asList("Talk|http://podcast.example.com/audio/talk.mp3|null|cy@example.com (Cy)|Other Show|0|null"),
                episodes(screen));
    }

    @Test
    public void previousAndNextMoveTheCursorByTheRepeatMode() {
        Podcast_1609030714_a229c7f309 screen = App.launch().get();
        StringBuilder cursor = new StringBuilder();
        // n taps Next and p taps Prev, and each tap records the index. O, A and F pick one-track,
        // all-tracks and off repeat and record a space; other spaces only separate. Traced: nnnn
        // gives 0,1,2,2, O, pn gives 1,2, A, npn gives 0,2,0, F, p gives 0.
        String clicks = "nnnn O pn A npn F p";
        for (char c : clicks.toCharArray()) {
            if (c == 'n' || c == 'p') {
                screen.findViewById(c == 'n' ? R.id.next : R.id.prev).performClick();
                // One step lets the click reach the manager before the index is read.
                Services.step();
                cursor.append(Podcast_1609030714_a229c7f309_PlaylistManager.getCurrentPlaylist().getCurrentIndex());
            } else if (c != ' ') {
                menu(screen).performIdentifierAction(c == 'O' ? R.id.repeat_mode_single
                        : c == 'A' ? R.id.repeat_mode_all : R.id.repeat_mode_off, 0);
                cursor.append(' ');
            }
        }
        // Repeat off stops at the last track and at the first; one-track repeat does not hold a
        // manual move; all-tracks repeat wraps around both ways.
        assertEquals("0122 12 020 0", cursor.toString());

        // The control bar's repeat indicator goes round the three modes.
        StringBuilder modes = new StringBuilder();
        // Repeat was last set to off by F, so three taps on the indicator must pass through
        // ONE_TRACK, ALL_TRACKS and back to OFF.
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            modes.append(Podcast_1609030714_a229c7f309_PlaylistManager.getCurrentPlaylist().repeatMode).append(' ');
        }
        assertEquals("ONE_TRACK ALL_TRACKS OFF ", modes.toString());
    }

    private List<String> record(String prefix) {
        // Copy-on-write lets the Services.run conditions read the list while the receiver appends
        // to it.
        List<String> list = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Broadcasts carrying the DEFAULT category only match a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", SAVED, "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The prefix and "broadcast." are cut off. For example, prefix + "broadcast.ERROR"
                // with STATUS CANCELLED_LOADING becomes "ERROR CANCELLED_LOADING".
                list.add(intent.getAction().substring(prefix.length() + "broadcast.".length())
                        + (status != null ? " " + status : ""));
            }
        }, filter);
        return list;
    }

    /** LOAD (no file yet), EXPAND the podcast's feed with saving, LOAD the saved file: one after another. */
    private void loadExpandSaveLoad(Class<? extends Service> manager, String prefix, Intent load,
                                    Supplier<PlaylistStatus> status, Supplier<Playlist> current) {
        List<String> list = record(prefix);
        // The expansion reads the podcast's resource arrays and saves under the load intent's own
        // FILENAME, so the second load reads what was saved.
        Intent expand = new Intent(prefix + "action.EXPAND", null, app, manager)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast_1609030714_a229c7f309_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast_1609030714_a229c7f309_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast_1609030714_a229c7f309_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast_1609030714_a229c7f309_track_types)
                .putExtra(EXTRA + "FILENAME", load.getStringExtra(EXTRA + "FILENAME"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // The expected sequence needs the three intents handled in the order started: load before
        // the file exists, expand and save, then load the saved file.
        app.startService(load);
        app.startService(expand);
        app.startService(new Intent(load));
        Services.run(5000, () -> list.size() == 4);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", SAVED, "PLAYLIST_LOADED"), list);
        // Status and playlist are read through the manager's own accessors: a freshly saved file,
        // with three episodes, newest first.
        assertEquals(PlaylistStatus.FRESH, status.get());
        assertEquals(3, current.get().size());
        assertEquals("Episode 3: Lists", current.get().getItem(0).title);
    }

    /** Closes the screen and lets the manager save the list, as onStop asks it to. */
    private void close(ActivityController<Podcast_1609030714_a229c7f309> screen) {
        // Events are cleared before closing, so awaitSaved waits for the save onStop asks for, not
        // an earlier one.
        events.clear();
        screen.pause().stop().destroy();
        awaitSaved();
        // Cleared again so the next launch's broadcasts and fetches are seen on their own.
        events.clear();
        stub.requests.clear();
    }

    private void awaitSaved() {
        // Waits up to the 5000 bound for a PLAYLIST_SAVED from the podcast manager since events
        // was last cleared.
        Services.run(5000, () -> events.contains(SAVED));
    }

    private PlaylistStatus status() {
        // Reads the podcast manager's status as it currently stands, without starting anything.
        return Podcast_1609030714_a229c7f309_PlaylistManager.readStatus(app);
    }

    /** The screen's options menu, as the action bar holds it. */
    private static Menu menu(Podcast_1609030714_a229c7f309 screen) {
        // The menu the support toolbar holds, looked up by the appcompat action bar id, so items
        // run as the shown menu runs them.
        return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private static List<String> episodes(Podcast_1609030714_a229c7f309 screen) {
        // The adapter's items are AudioItems. Their fields are joined as in
        // feedItemsGiveTheEpisodesFields, with null printed as "null".
        PodcastTrackAdapter adapter = (PodcastTrackAdapter) screen.recyclerView.getAdapter();
        List<String> result = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AudioItem item = (AudioItem) adapter.getItem(i);
            result.add(item.title + "|" + item.uri + "|" + item.pubDate + "|" + item.author + "|" + item.source
                    + "|" + item.duration + "|" + item.description);
        }
        return result;
    }
}
