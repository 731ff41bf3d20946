/*
 * Sets up and tears down what the Robolectric tests share: a local HTTP stub serving a feed and
 * three audio files, media player info for every source, the app's services, and cleared static
 * state. start is called before a test and stop after it; launch brings up the podcast screen and
 * waits until its list shows rows.
 */
package com.ixlerel.dev14624.app1091379;

import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import server.HttpStub;

/**
 * What the tests and the start share: the stand-in feed host serving the test feed and its audio
 * files, Robolectric's media player knowing every data source, the services, and the launcher.
 */
final class App {
    /**
     * The address at which the stub serves the feed resource.
     */
    static final String FEED = "http://podcast.example.com/feed.xml";
    /**
     * Formatted with an episode number from 1 to 3, e.g. 2 gives episode2.mp3 under the audio
     * path.
     */
    static final String EPISODE = "http://podcast.example.com/audio/episode%d.mp3";
    /** Length of every test track, in ms. */
    static final int DURATION = 60000;

    private App() {
    }

    static HttpStub start() throws IOException {
        // Services left by an earlier test are destroyed before the statics are cleared and new
        // services made.
        Services.destroyAll();
        resetStatics();
        HttpStub stub = HttpStub.start();
        stub.serve(FEED, "application/rss+xml", resource("/feed/feed.xml"));
        for (int i = 1; i <= 3; i++) {
            // Each episode is 65536 zero bytes; the player's duration comes from the media info
            // below, not from these bytes.
            stub.serve(String.format(EPISODE, i), "audio/mpeg", new byte[65536]);
        }
        // Every data source reports DURATION as its length, with 100 as its preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        // Services start last, once the stub serves and the player is set up.
        Services.init();
        return stub;
    }

    /**
     * Ends a test: its services are destroyed and its broadcast receivers dropped, so that what its
     * worker threads still send reaches nothing in the next test.
     */
    static void stop(HttpStub stub) {
        Services.destroyAll();
        try {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
            // Reached by reflection because LocalBroadcastManager has no call that drops every
            // receiver.
            Object receivers = field("mReceivers").get(manager);
            // mReceivers is the lock the manager itself uses, so a worker thread's sendBroadcast
            // cannot run while the maps are cleared.
            synchronized (receivers) {
                ((Map<?, ?>) receivers).clear();
                ((Map<?, ?>) field("mActions").get(manager)).clear();
                ((List<?>) field("mPendingBroadcasts").get(manager)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The stub stops only after the receivers are gone.
        stub.stop();
    }

    private static Field field(String name) throws NoSuchFieldException {
        // Reads private fields of LocalBroadcastManager; a support library without them makes
        // start or stop throw IllegalStateException.
        Field field = LocalBroadcastManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Robolectric keeps one class loader for all tests, so what a test left in static fields is
     * cleared: the shared playlists, the cache maps, and the broadcast manager's receivers.
     */
    private static void resetStatics() {
        // Each playlist manager's static playlist is set to null.
        Podcast_1609030714_a229c7f309_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1609030714_3597670034_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1609030714_303941be6d_PlaylistManager.setLoadedPlaylist(null);
        try {
            for (Field field : new Field[] {AudioCacheService.class.getDeclaredField("cacheMaps"),
                    LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
                field.setAccessible(true);
                // Static fields set to null: the cache maps, and the broadcast manager singleton,
                // so the next getInstance builds a new one.
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] resource(String name) throws IOException {
        try (InputStream in = App.class.getResourceAsStream(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // A resource that does not exist gives a null stream and fails at this read.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Starts the launcher screen and runs the app until its episode list shows. */
    static ActivityController<Podcast_1609030714_a229c7f309> launch() {
        ActivityController<Podcast_1609030714_a229c7f309> controller =
                Robolectric.buildActivity(Podcast_1609030714_a229c7f309.class).setup();
        // recyclerView is read straight from the activity, which the shared package allows.
        RecyclerView list = controller.get().recyclerView;
        // Services.run gets 20000 and the condition; the list counts as shown once the adapter has
        // items and the RecyclerView has laid out child views.
        Services.run(20000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && list.getChildCount() > 0);
        return controller;
    }
}
