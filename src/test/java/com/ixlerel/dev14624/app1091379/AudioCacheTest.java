/*
 * Exercises the audio cache service through the same calls and local broadcasts the screens use,
 * with episodes served by an HttpStub started for each test. setUp registers one receiver for the
 * downloader's PROGRESS action and the cache's broadcast actions, and it records every intent in
 * heard. The helpers then poll that list: await runs the scheduler until an intent arrives with
 * the given action and a matching FROM_URI or FILENAME extra, and statuses collects the
 * STATUS_CHANGE values for one file in order. open, load, reopen and save wrap the recurring
 * steps: making a cache file current, restarting the service without its in-memory maps, and
 * waiting for a save to be written.
 */
package com.ixlerel.dev14624.app1091379;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import server.HttpStub;

/**
 * The download cache as the screens use it: the bound AudioCacheService's methods and its local
 * broadcasts, with the episodes served by the stand-in host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Every action and extra name is matched as a full string built from this prefix, so it must
     * end with the dot.
     */
    private static final String P = "com.ixlerel.dev14624.app1091379.";
    private static final String CACHE = "Podcast_1609030714_a229c7f309_cache.dat";
    private static final String EP1 = String.format(App.EPISODE, 1);
    private static final String EP2 = String.format(App.EPISODE, 2);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds all broadcasts the setUp receiver gets, in arrival order. The helpers clear it before
     * a step, so that await sees only intents from that step.
     */
    private final List<Intent> heard = new ArrayList<>();
    private HttpStub stub;

    @Before
    public void setUp() throws Exception {
        stub = App.start();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String action : asList("STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED",
                "CANCELLED", "ERROR", "SAVED")) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent sent with CATEGORY_DEFAULT matches only a filter that lists it, so the
        // category is added here as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        App.stop(stub);
    }

    @Test
    public void downloadsAnEpisodeOnce() {
        AudioCacheService cache = open(CACHE);
        assertTrue(cache.download(EP1, false));
        File file = new File(await("DOWNLOADED", EP1).getStringExtra(P + "extra.TO_PATH"));

        // A single fresh download passes through exactly these three states, in this order.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(EP1));
        Intent progress = heard("FileDownloader.broadcast.PROGRESS", EP1);
        // heard returns the first PROGRESS for the episode. For a 65536-byte file that first
        // report already equals the total, because the downloader reports in larger steps.
        assertEquals(65536, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(65536, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(new File(cache.getDirectory()).getAbsolutePath(), file.getParent());
        assertEquals(65536, file.length());
        assertTrue(cache.isCached(EP1));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(EP1));

        // A second request without overwrite is answered from the cache. It sends
        // ALREADY_IN_CACHE, makes no new HTTP request (the stub still counts one) and posts no
        // download notification.
        assertTrue(cache.download(EP1, false));
        await("ALREADY_IN_CACHE", EP1);
        assertEquals(1, stub.requests.stream().filter(EP1::equals).count());
        assertNull("no download runs", downloadNotification());

        // With overwrite, it is fetched again.
        heard.clear();
        // Here overwrite is true. The other two arguments are the play-when-done flag and its
        // intent, which the next test sets.
        assertTrue(cache.download(EP1, true, false, null));
        await("DOWNLOADED", EP1);
        assertEquals(2, stub.requests.stream().filter(EP1::equals).count());
    }

    @Test
    public void downloadAndPlayStartsPlaybackWhenDone() {
        AudioCacheService cache = open(CACHE);
        AudioService audio = Services.get(AudioService.class);
        PendingIntent play = Podcast_1609030714_a229c7f309.createPlayPendingIntent(app, null, 0, null, RequestCodes.next());
        assertTrue(cache.download(EP1, false, true, play));
        // The screen's PLAY intent carries PLAYER_TYPE 2.
        Services.run(10000, () -> audio.playerType == 2);
        assertTrue(cache.isCached(EP1));
    }

    @Test
    public void cancelStopsARunningDownload() {
        // Serving slowly keeps the download running long enough to observe DOWNLOADING and cancel
        // it partway through.
        stub.serveSlowly(EP1, "audio/mpeg", new byte[65536], 15);
        AudioCacheService cache = open(CACHE);
        cache.download(EP1, false);
        Services.run(10000, () -> cache.getStatus(EP1) == CacheItem.Status.DOWNLOADING);
        cache.cancelDownload(EP1);
        await("CANCELLED", EP1);

        assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(EP1));
        assertFalse(cache.isCached(EP1));
        // Cancelling removes the partial file, not just the entry's status.
        assertFalse(new File(cache.getPath(EP1)).exists());

        // A CANCEL with no extras cancels whatever runs.
        stub.serveSlowly(EP2, "audio/mpeg", new byte[65536], 15);
        cache.download(EP2, false);
        Services.run(10000, () -> cache.getStatus(EP2) == CacheItem.Status.DOWNLOADING);
        // This CANCEL goes straight to FileDownloader with no FROM_URI extra, yet it still stops
        // EP2's running download.
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        await("CANCELLED", EP2);
    }

    @Test
    public void failingDownloadsEndInErrorWithTheMessage() {
        // An HTML body is refused as not audio, and its error message names the content type; the
        // 404 below yields a message naming the status code.
        stub.serve(EP1, "text/html", "<html><body>Moved</body></html>".getBytes());
        stub.fail(EP2, 404);
        AudioCacheService cache = open(CACHE);
        cache.download(EP1, false);
        cache.download(EP2, false);

        assertTrue(await("ERROR", EP1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertTrue(await("ERROR", EP2).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(EP1));
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(EP2));
        assertFalse(cache.isCached(EP1) || cache.isCached(EP2));
    }

    @Test
    public void deleteRemovesTheDownloadedEpisode() {
        AudioCacheService cache = open(CACHE);
        cache.download(EP1, false);
        File file = new File(await("DOWNLOADED", EP1).getStringExtra(P + "extra.TO_PATH"));

        assertTrue(cache.delete(EP1));
        await("DELETED", EP1);
        assertFalse(file.exists());
        // After a delete the entry stays in the map, with status READY and downloaded false,
        // rather than being removed.
        assertEquals(CacheItem.Status.READY, cache.getStatus(EP1));
        assertFalse(cache.getItem(EP1).downloaded);

        // The service may be gone before the file is.
        cache.download(EP2, false);
        File file2 = new File(await("DOWNLOADED", EP2).getStringExtra(P + "extra.TO_PATH"));
        assertTrue(cache.delete(EP2));
        // The service is destroyed right after delete returns. DELETED still arrives and the file
        // still goes, so the deletion outlives the service.
        Services.destroy(AudioCacheService.class);
        await("DELETED", EP2);
        assertFalse(file2.exists());
    }

    @Test
    public void cacheIsSavedAndLoadedBackByANewService() {
        // Registered before the new service's own receiver, so heard first: a change made after
        // the file is written and before the service knows of it is saved next time.
        IntentFilter saved = new IntentFilter(P + "AudioCacheSaver.broadcast.SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver unregisters itself, so only the first SAVED triggers the late
                // change; the second save then writes it.
                LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
                // Busy-waits until the wall clock moves past the millisecond of the SAVED
                // broadcast, so the change gets a later time than the write.
                for (long now = System.currentTimeMillis(); System.currentTimeMillis() <= now; ) {
                    // The change comes a millisecond after the write.
                }
                Services.get(AudioCacheService.class).setProgress(EP2, 7, CacheItem.Status.PAUSED);
            }
        }, saved);
        // reopen() with no file names only restarts the service; CACHE's map stays in memory.
        AudioCacheService cache = load(reopen(), CACHE);
        cache.setProgress(EP1, 1234, CacheItem.Status.STOPPED);
        // The first save writes EP1's change, and its SAVED triggers EP2's change afterwards. The
        // second save must pick that change up, or EP2's progress of 7 would be lost.
        save(cache, CACHE);
        save(cache, CACHE);

        // Dropping CACHE's map first makes the values checked below come from the file on disk.
        AudioCacheService reopened = load(reopen(CACHE), CACHE);
        assertEquals(1234, reopened.getProgress(EP1));
        assertEquals(CacheItem.Status.STOPPED, reopened.getStatus(EP1));
        assertEquals(7, reopened.getProgress(EP2));

        // What a service with no cache file yet holds goes into the first one made current.
        AudioCacheService fresh = reopen(CACHE);
        fresh.setProgress(EP2, 99, CacheItem.Status.PAUSED);
        assertEquals(99, load(fresh, "new_cache.dat").getProgress(EP2));
    }

    @Test
    public void sharedCacheFileIsMergedIntoTheScreensFileAndRemoved() throws Exception {
        // Writes two files: the shared audio_cache.dat holding EP2 at 500, and the screen's file
        // holding EP1 at 100.
        AudioCacheService cache = open("audio_cache.dat");
        cache.setProgress(EP2, 500, CacheItem.Status.STOPPED);
        save(cache, "audio_cache.dat");
        load(cache, CACHE);
        cache.setProgress(EP1, 100, CacheItem.Status.STOPPED);
        save(cache, CACHE);

        AudioCacheService reopened = reopen("audio_cache.dat", CACHE);
        // The shared file is preloaded and the screen's file made current. Both LOADED broadcasts
        // arrive, the shared entries end up in the current map, and the shared file is deleted.
        reopened.preload("audio_cache.dat");
        reopened.setCurrent(CACHE);
        await("LOADED", "audio_cache.dat");
        await("LOADED", CACHE);
        Services.run(10000, () -> !app.getFileStreamPath("audio_cache.dat").exists());
        assertEquals(500, reopened.getProgress(EP2));
        assertEquals(100, reopened.getProgress(EP1));

        save(reopened, CACHE);
        // The value is read back from disk after the save, which shows the merged entry was
        // written into the screen's file.
        assertEquals(500, AudioCacheMap.read(app, CACHE).getProgress(EP2));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        AudioCacheService cache = open("other_cache.dat");
        cache.download(EP1, false);
        // The current file is switched while the download runs. The finished download is recorded
        // in other_cache.dat, where it started, and the now-current CACHE does not list EP1.
        cache.setCurrent(CACHE);
        String path = await("DOWNLOADED", EP1).getStringExtra(P + "extra.TO_PATH");

        AudioCacheMap other = AudioCacheMap.read(app, "other_cache.dat");
        assertTrue(other.contains(EP1));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(EP1));
        assertEquals(path, other.getPath(EP1));
        assertFalse(cache.isCached(EP1));
    }

    @Test
    public void fullMapDropsItsOldestEntryAndDeletesItsFile() {
        AudioCacheService cache = open(CACHE);
        cache.download(EP1, false);
        File file = new File(await("DOWNLOADED", EP1).getStringExtra(P + "extra.TO_PATH"));

        // The loop adds capacity() new keys on top of EP1, one more entry than the map holds. The
        // oldest entry, the downloaded EP1, is dropped, and its file is deleted with a DELETED
        // broadcast.
        for (int i = 0; i < AudioCacheService.capacity(); i++) {
            cache.setProgress("http://podcast.example.com/audio/x" + i + ".mp3", 0, CacheItem.Status.STOPPED);
        }
        await("DELETED", EP1);
        assertFalse(file.exists());
        assertFalse(cache.hasEntry(EP1));
    }

    @Test
    public void withoutNetworkDownloadIsRefused() {
        AudioCacheService cache = open(CACHE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports the active network as disconnected. download then returns false at once, the
        // status stays NONE and no request reaches the stub.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        assertFalse(cache.download(EP1, false));
        // The scheduler runs for a while so that any queued work would show up before the checks
        // that none happened.
        Services.runFor(300);
        assertEquals(CacheItem.Status.NONE, cache.getStatus(EP1));
        assertFalse(stub.requests.contains(EP1));
        assertNull("no download runs", downloadNotification());
    }

    /** The cache service with a current cache file, as the screens set it up. */
    private AudioCacheService open(String file) {
        return load(Services.get(AudioCacheService.class), file);
    }

    /** Makes the file current and waits until it is loaded, or found missing (an ERROR). */
    private AudioCacheService load(AudioCacheService cache, String file) {
        // The list is cleared first, so a LOADED or ERROR from an earlier switch cannot end this
        // wait.
        heard.clear();
        cache.setCurrent(file);
        Services.run(10000, () -> heard.stream().anyMatch(intent -> intent.getAction().endsWith("broadcast.LOADED")
                || intent.getAction().endsWith("broadcast.ERROR")));
        // The service tells changes from saves by the millisecond: the test's next change comes after
        // any save the switch started.
        Services.runFor(5);
        return cache;
    }

    /** A new service after the old one is gone, with no map of these files kept in memory. */
    private AudioCacheService reopen(String... files) {
        Services.destroy(AudioCacheService.class);
        heard.clear();
        for (String file : files) {
            // The maps are dropped by file name because they outlive a single service. Without
            // this, the new service would reuse them instead of reading the files.
            AudioCacheService.putMap(file, null);
        }
        return Services.get(AudioCacheService.class);
    }

    private Notification downloadNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when no notification with this id is posted; while a download runs there is
        // one.
        return shadowOf(nm).getNotification(R.id.audio_download_notification);
    }

    private void save(AudioCacheService cache, String file) {
        heard.clear();
        // await matches the file name against the FILENAME extra of SAVED.
        AudioCacheService.requestSave(app, cache);
        await("SAVED", file);
    }

    private Intent await(String action, String key) {
        // Waits up to 10000 ms and returns the first matching intent. A caller that needs a later
        // intent of the same kind clears heard first.
        Services.run(10000, () -> heard("AudioCache.broadcast." + action, key) != null);
        return heard("AudioCache.broadcast." + action, key);
    }

    private Intent heard(String action, String key) {
        for (Intent intent : heard) {
            // Download broadcasts are keyed by episode URL in FROM_URI, and load and save
            // broadcasts by cache file name in FILENAME; either one matching is enough.
            if ((P + action).equals(intent.getAction()) && (key.equals(intent.getStringExtra(P + "extra.FROM_URI"))
                    || key.equals(intent.getStringExtra(P + "extra.FILENAME")))) {
                return intent;
            }
        }
        return null;
    }

    private List<String> statuses(String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : heard) {
            if ((P + "AudioCache.broadcast.STATUS_CHANGE").equals(intent.getAction())
                    && key.equals(intent.getStringExtra(P + "extra.FILE"))) {
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return statuses;
    }
}
