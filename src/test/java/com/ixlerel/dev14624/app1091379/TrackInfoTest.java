/*
 * Drives the audio player screen under Robolectric and checks the text of the track info dialog
 * for three rows: the bundled asset, a remote file and a live stream. Audio tags come from
 * ShadowMediaMetadataRetriever entries registered per DataSource before the dialog is asked for.
 * Network calls reach the HttpStub that App.start returns in setUp, and App.stop releases it after
 * each test. The helpers chain as open, then askTrackInfo, then infoDialog, and trackInfo runs all
 * three and reads the text view. The stream tests serve a comma-separated status line and count
 * the status page's hits in stub.requests.
 */
package com.ixlerel.dev14624.app1091379;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileNotFoundException;
import java.util.HashMap;

import server.HttpStub;

/**
 * Track info on the audio player screen: long-press a track, pick "Track info", read dialog 2.
 * Robolectric prepares a managed dialog only when it first creates it, so each screen shows
 * dialog 2's text once; a test that reads it again opens a new screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Row positions in the player's list, passed to askTrackInfo and used with getChildAt: 0 is
     * the asset, 1 the remote file, 2 the live stream.
     */
    private static final int ASSET = 0;
    private static final int REMOTE = 1;
    private static final int STREAM = 2;
    private static final String REMOTE_URI = "http://podcast.example.com/audio/track1.mp3";
    /**
     * The stream's status page, which the app fetches for the stream row; tests serve it, fail it
     * or count requests for it.
     */
    private static final String STATUS_PAGE = "http://stream.example.com:8000/7.html";
    /**
     * Expected text when the stream gets no song and no Stream section: the title, then the
     * Location pair.
     */
    private static final String STREAM_INFO = "Live Stream\n\nLocation\nhttp://stream.example.com:8000/";

    private HttpStub stub;
    private Audioplayer_1609030714_3597670034 screen;

    @Before
    public void setUp() throws Exception {
        stub = App.start();
    }

    @After
    public void tearDown() {
        App.stop(stub);
    }

    /** The device stores the bundled asset compressed: it cannot be opened as a file descriptor. */
    @Implements(AssetManager.class)
    public static class CompressedAssets extends ShadowArscAssetManager14 {
        @Implementation
        protected static ParcelFileDescriptor nativeOpenAssetFd(long ptr, String fileName, long[] outOffsets)
                throws FileNotFoundException {
            // Every asset descriptor open fails, so the app's read of silence.wav fails and only
            // the title and location are expected.
            throw new FileNotFoundException("This file can not be opened as a file descriptor; it is probably compressed");
        }
    }

    private void open() {
        screen = Robolectric.buildActivity(Audioplayer_1609030714_3597670034.class).setup().get();
    }

    /** Long-presses the track's row and picks the context menu's "Track info". */
    private void askTrackInfo(int position) {
        ListView list = screen.findViewById(R.id.audioplayer_list);
        assertTrue(list.getChildAt(position).performLongClick());
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Checks that item 0 is "Track info" before clicking it, so a reordered menu fails here
        // instead of silently running another action.
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
    }

    /** Runs the app until dialog 2 shows; returns it. */
    private Dialog infoDialog() {
        // The progress dialog shown while info loads is not an AlertDialog, so this waits past it;
        // isShowing rules out a dialog that was already closed.
        Services.run(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private String trackInfo(int position) {
        open();
        askTrackInfo(position);
        return ((TextView) infoDialog().findViewById(R.id.audioplayer_info_text)).getText().toString();
    }

    private static void tag(DataSource source, int key, String value) {
        ShadowMediaMetadataRetriever.addMetadata(source, key, value);
    }

    private static DataSource remote() {
        // Each call builds a new DataSource for the same URI with no headers; the tests rely on
        // separate calls reaching the same shadow entry.
        return DataSource.toDataSource(REMOTE_URI, new HashMap<>());
    }

    private String status(String page) {
        // Goes through trackInfo, so each call opens a new screen and the app fetches the page
        // again.
        stub.serve(STATUS_PAGE, "text/html", ("<html><body>" + page + "</body></html>").getBytes());
        return trackInfo(STREAM);
    }

    @Test
    public void assetTrackInfoShowsItsTags() throws Exception {
        // The retriever shadow keys a descriptor by its offset, so the bundled file's tags can be set.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        open();
        // Tags are registered before askTrackInfo, because the app reads them only when info is
        // asked for.
        try (AssetFileDescriptor file = screen.getAssets().openFd("Audioplayer_1609030714_3597670034/silence.wav")) {
            DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            tag(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Quiet");
            tag(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Nothing");
            tag(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        }
        askTrackInfo(ASSET);
        // Format: the title, then one label and value pair for each tag, separated by blank lines,
        // then Location with the asset's name without its folder.
        assertEquals("Silence\n\nArtist\nThe Quiet\n\nAlbum\nNothing\n\nGenre\nAmbient\n\nLocation\nsilence.wav",
                ((TextView) infoDialog().findViewById(R.id.audioplayer_info_text)).getText().toString());
    }

    @Test
    public void remoteFileTrackInfoShowsItsTags() {
        tag(remote(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        tag(remote(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        tag(remote(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Rock");
        assertEquals("Remote Track\n\nArtist\nThe Band\n\nAlbum\nLive\n\nGenre\nRock\n\nLocation\n" + REMOTE_URI,
                trackInfo(REMOTE));
    }

    @Test
    public void liveStreamTrackInfoShowsTheSongAndTheStreamStatus() {
        // Traced from "5,1,9,100,4,128,Artist - Song": 5 current listeners, 1 for online, 9 peak,
        // 100 maximum, 4 unique, 128 kbps, then the song, which goes between the title and
        // Location.
        assertEquals("Live Stream\n\nArtist - Song\n\nLocation\nhttp://stream.example.com:8000/\n\nStream\n"
                + "The stream is online.\n5 listeners (4 unique)\nPeak: 9 listeners\nMaximum: 100 listeners\nBitrate: 128 kbps",
                status("5,1,9,100,4,128,Artist - Song"));
        // The status page is the last request, so it is fetched when info is asked for.
        assertEquals(STATUS_PAGE, stub.requests.get(stub.requests.size() - 1));
    }

    @Test
    @Config(shadows = CompressedAssets.class)
    public void assetThatCannotBeOpenedShowsTheTracksOwnInfo() {
        assertEquals("Silence\n\nLocation\nsilence.wav", trackInfo(ASSET));
    }

    @Test
    public void failingStatusPageIsRememberedAndNotAskedAgain() {
        // A 500 reply leaves the text at STREAM_INFO, with no Stream section.
        stub.fail(STATUS_PAGE, 500);
        assertEquals(STREAM_INFO, trackInfo(STREAM));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        askTrackInfo(STREAM);
        assertTrue(infoDialog().isShowing());
        // Asking again on the same screen shows the dialog without a second request, so the
        // failure is remembered.
        assertEquals(1, stub.requests.stream().filter(STATUS_PAGE::equals).count());
    }

    @Test
    public void progressRestoredWithNoPendingTrackShowsTheToast() {
        open();
        // What Android does when it restores a showing dialog 3 whose track was already dealt with
        // (Robolectric itself restores no managed dialogs).
        screen.showDialog(3);
        // Waits until a toast appears, with 5000 as the bound given to Services.run.
        Services.run(5000, () -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        // No info dialog follows the toast.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    // Rules the jobs rest on.

    @Test
    public void statusPageKeepsCommasInTheSongAndReportsAnOfflineStream() {
        // The spaces and the trailing newline around the fields are tolerated, and everything
        // after the sixth comma is the song, so "Song, with, commas" keeps its commas.
        assertTrue(status(" 1 ,1,2,32,1,64,Song, with, commas\n").startsWith("Live Stream\n\nSong, with, commas\n\n"));
        // A second field of 0 reports offline, and the empty song adds no line, so the Stream
        // section follows STREAM_INFO directly.
        assertEquals(STREAM_INFO + "\n\nStream\nThe stream is offline.\n0 listeners (0 unique)\nPeak: 3 listeners\n"
                + "Maximum: 32 listeners\nBitrate: 0 kbps", status("0,0,3,32,0,0,"));
    }

    @Test
    public void statusPageThatIsNotAStatusLineShowsOwnInfoAndIsAskedAgain() {
        assertEquals(STREAM_INFO, status("Server is down for maintenance"));
        assertEquals(STREAM_INFO, status("1,1,x,32,1,64,Song"));
        open();
        askTrackInfo(STREAM);
        infoDialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        askTrackInfo(STREAM);
        infoDialog();
        // Two hits come from the two status calls and two from asking twice on one screen, so,
        // unlike a 500, a page that is not a status line is fetched again.
        assertEquals(4, stub.requests.stream().filter(STATUS_PAGE::equals).count());
    }

    @Test
    public void remoteFileShowsTheTagsItHasAndOwnInfoWhenUnreadable() {
        tag(remote(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        // With only the genre tagged, only the Genre pair appears.
        assertEquals("Remote Track\n\nGenre\nJazz\n\nLocation\n" + REMOTE_URI, trackInfo(REMOTE));
        // Makes the retriever throw for this source, so the next screen shows only the title and
        // location.
        ShadowMediaMetadataRetriever.addException(remote(), new IllegalArgumentException("not audio"));
        assertEquals("Remote Track\n\nLocation\n" + REMOTE_URI, trackInfo(REMOTE));
    }

    @Test
    public void cancellingTheProgressShowsNoInfo() {
        // 4096 bytes in four 1 KiB chunks, with a 300 ms pause after each, take about 1.2 s, which
        // is under the 2000 that runFor waits.
        stub.serveSlowly(STATUS_PAGE, "text/html", new byte[4096], 300);
        open();
        askTrackInfo(STREAM);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        Services.runFor(2000);
        assertFalse(progress.isShowing());
        // No newer dialog appeared after the cancel, so the cancelled load showed nothing.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }
}
