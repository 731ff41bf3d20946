/*
 * Shows a list of tracks built from resource arrays and, on a long-press, fetches that track's
 * info and shows it in a dialog. The context menu item's id is the list position. Picking it
 * stores pendingItem and shows progress dialog 3, whose onPrepareDialog starts a metadata task
 * suited to the kind of track. Each task reports through one of the nested listener or runnable
 * classes. These fill the info fields, end the request, remove dialog 3 and show dialog 2, which
 * renders the fields through showInfo. The info fields, pendingItem, lastFetchUrl and
 * infoAvailable are saved in onSaveInstanceState and restored in onCreate.
 */
package com.ixlerel.dev14624.app1091379;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;

/**
 * The audio player screen: its tracks (a bundled asset, a remote file and a live stream) from its
 * resource arrays, in a list whose long-press offers the track info. Dialog 3 shows progress while a
 * metadata task runs; dialog 2 shows the info. The track-info listeners and runnables below report back here.
 */
public class Audioplayer_1609030714_3597670034 extends AndromoActivity {

    /** Asset folder of the bundled track. */
    private static final String FOLDER = "Audioplayer_1609030714_3597670034";

    /** The last stream whose status page failed with code -3 or -1; not asked again. */
    String lastFetchUrl;
    /**
     * Fields rendered by showInfo and filled by showStreamInfo, FileInfoListener or
     * FileInfoFallback. A null or empty field is left out of the text.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /** Set while dialog 2 has info to show; cleared when it is closed. */
    boolean infoAvailable;

    /** A live stream's status lines; "" for a file. */
    private String infoStatus;
    /**
     * The track dialog 3 is fetching for. onPrepareDialog reads it and endInfoRequest clears it.
     * If it is null when dialog 3 is prepared, the unavailable toast is shown.
     */
    private AudioItem pendingItem;
    /**
     * Kept so that onDestroy or cancelling dialog 3 can cancel the fetch that is running.
     */
    private MetadataTask infoTask;
    /**
     * Inflated anew each time dialog 2 is created. It is null until then, so scrollInfoToTop
     * checks it.
     */
    private ScrollView infoView;
    private Playlist playlist;
    /**
     * Runnables posted here run after the current dialog callback has returned, not inside it.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audioplayer_1609030714_3597670034_activity_title);

        // The indices of the info array must match the order onSaveInstanceState writes: title,
        // artist, album, genre, comment, location, status.
        if (savedInstanceState != null) {
            lastFetchUrl = savedInstanceState.getString("LastFetchUrl");
            pendingItem = savedInstanceState.getParcelable("PendingItem");
            infoAvailable = savedInstanceState.getBoolean("InfoAvailable");
            String[] info = savedInstanceState.getStringArray("Info");
            if (info != null) {
                infoTitle = info[0];
                infoArtist = info[1];
                infoAlbum = info[2];
                infoGenre = info[3];
                infoComment = info[4];
                infoLocation = info[5];
                infoStatus = info[6];
            }
        }

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The path is the list's identity and the asset folder of its bundled track.
        builder.path = FOLDER;
        playlist = builder.fromResources(this, R.array.Audioplayer_1609030714_3597670034_track_files,
                R.array.Audioplayer_1609030714_3597670034_track_titles,
                R.array.Audioplayer_1609030714_3597670034_track_descriptions,
                R.array.Audioplayer_1609030714_3597670034_track_types).build();

        // titles[i] is the title of playlist item i, so a list position is also the playlist index
        // that onContextItemSelected looks up.
        String[] titles = new String[playlist.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = playlist.getItem(i).title;
        }
        ListView list = (ListView) findViewById(R.id.audioplayer_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        // A long-press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(list);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("LastFetchUrl", lastFetchUrl);
        outState.putParcelable("PendingItem", pendingItem);
        outState.putBoolean("InfoAvailable", infoAvailable);
        // The order of this array is the order that onCreate's indices 0 to 6 read back.
        outState.putStringArray("Info", new String[] {infoTitle, infoArtist, infoAlbum, infoGenre,
                infoComment, infoLocation, infoStatus});
    }

    @Override
    public void onDestroy() {
        // Cancels a fetch that is still running and drops the reference to it.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The item id is the row's adapter position, for example 2 for the third row.
        // onContextItemSelected passes it to playlist.getItem.
        menu.add(Menu.NONE, ((AdapterView.AdapterContextMenuInfo) menuInfo).position, Menu.NONE,
                R.string.track_info);
    }

    /** The item id is the track's position. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A null item is handed on to the superclass, and no dialog opens.
        AudioItem audioItem = playlist.getItem(item.getItemId());
        if (audioItem == null) {
            return super.onContextItemSelected(item);
        }
        pendingItem = audioItem;
        // showDialog calls onCreateDialog only the first time and onPrepareDialog every time. The
        // fetch is started in onPrepareDialog.
        showDialog(3);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // showInfo runs here and also in onPrepareDialog, so the text is set both on first
                // creation and on every later showing.
                infoView = (ScrollView) LayoutInflater.from(this).inflate(R.layout.audioplayer_track_info, null);
                showInfo();
                // Closing the dialog with OK or by cancelling clears infoAvailable. After that,
                // showInfo leaves the text as it was.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> infoAvailable = false)
                        .setOnCancelListener(dialog -> infoAvailable = false)
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the task and ends the request. It then
                // removes dialog 3, so the next request builds and prepares a fresh dialog.
                progressDialog.setOnCancelListener(dialog -> {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                    }
                    endInfoRequest(this);
                    removeDialog(3);
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 shows the info fields. Dialog 3 starts the task the pending item calls for: a live
     * stream's status page, an asset's tags or a remote file's tags.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            showInfo();
        } else if (id == 3) {
            // Copied to a final local so the lambda below keeps this item after endInfoRequest
            // clears pendingItem.
            final AudioItem item = pendingItem;
            if (item == null) {
                handler.post(new TrackInfoUnavailable(this));
            } else if (item.trackType.isLiveStream()) {
                // If an earlier fetch failed with -3 or -1 and reported this same URL, no new
                // fetch is made. The item's own info is shown instead. A null uri takes the same
                // path.
                if (item.uri != null && !item.uri.equals(lastFetchUrl)) {
                    ShoutcastMetadataTask task = new ShoutcastMetadataTask(new StreamInfoListener(this, item));
                    infoTask = task;
                    // The result arrives through StreamInfoListener.onFetched, or through
                    // onFetchError on failure.
                    task.execute(item.uri);
                } else {
                    // Posted: dialog 3 is still being shown.
                    handler.post(() -> showStreamInfo(this, item, ShoutcastMetadata.empty()));
                }
            } else if (item.isAsset()) {
                AssetMetadataTask task = new AssetMetadataTask(new FileInfoListener(this, item));
                infoTask = task;
                try {
                    String folder = playlist.folder;
                    // With a non-empty folder the asset path is folder/uri, for example "F" and
                    // "a.mp3" give "F/a.mp3". Otherwise the uri alone is used. openFd throws
                    // IOException if the asset cannot be opened.
                    task.execute(getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri));
                } catch (IOException e) {
                    e.printStackTrace();
                    // The request ends before the fallback is posted, so infoTask no longer refers
                    // to the task that never ran.
                    endInfoRequest(this);
                    handler.post(new FileInfoFallback(this, item));
                }
            } else {
                // Any track that is neither a live stream nor an asset is read from its uri.
                RemoteMetadataTask task = new RemoteMetadataTask(new FileInfoListener(this, item));
                infoTask = task;
                task.execute(item.uri);
            }
        }
    }

    /**
     * Builds the text as the title, or a no-title string, followed by one section per non-empty
     * field in a fixed order. It does nothing while infoAvailable is false, so the view keeps its
     * previous text.
     */
    private void showInfo() {
        if (!infoAvailable) {
            return;
        }
        StringBuilder text = new StringBuilder(infoTitle != null && !infoTitle.isEmpty()
                ? infoTitle : getString(R.string.track_has_no_title));
        appendInfo(text, R.string.artist, infoArtist);
        appendInfo(text, R.string.album, infoAlbum);
        appendInfo(text, R.string.audioplayer_info_genre, infoGenre);
        appendInfo(text, R.string.audioplayer_info_comment, infoComment);
        appendInfo(text, R.string.audioplayer_info_location, infoLocation);
        appendInfo(text, R.string.shoutcast, infoStatus);
        ((TextView) infoView.findViewById(R.id.audioplayer_info_text)).setText(text);
    }

    /**
     * Adds a blank line, the heading and the value. For example, heading "Artist" and value "X"
     * add "\n\nArtist\nX". A null or empty value adds nothing.
     */
    private void appendInfo(StringBuilder text, int heading, String value) {
        if (value != null && !value.isEmpty()) {
            text.append("\n\n").append(getString(heading)).append('\n').append(value);
        }
    }

    /**
     * Shows a live stream's info: its title with the song now playing, and the stream's status.
     * Empty metadata (no status to be had) shows the item's own info.
     */
    static void showStreamInfo(Audioplayer_1609030714_3597670034 outer, AudioItem item, ShoutcastMetadata metadata) {
        // Removing dialog 3, rather than dismissing it, makes the next request create it again.
        outer.removeDialog(3);
        endInfoRequest(outer);
        scrollInfoToTop(outer);
        outer.infoTitle = item.title;
        outer.infoStatus = "";
        // This compares by reference with ShoutcastMetadata.empty(). Only that very object skips
        // the status section.
        if (metadata != ShoutcastMetadata.empty()) {
            // For example, title "R" and song "S" give "R\n\nS". An empty song title leaves the
            // item title alone.
            if (!metadata.getSongTitle().isEmpty()) {
                outer.infoTitle = item.title + "\n\n" + metadata.getSongTitle();
            }
            // Any non-zero streamStatus counts as online, and 0 counts as offline. The listener
            // counts and the bitrate follow on separate lines.
            outer.infoStatus = outer.getString(metadata.streamStatus != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + "\n" + outer.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + "\n" + outer.getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + "\n" + outer.getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + "\n" + outer.getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        // Clears the tags that an earlier file may have set, so they do not show for this stream.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoLocation = item.uri;
        outer.infoAvailable = true;
        outer.showDialog(2);
    }

    /** A file's info has no stream status: clears the one an earlier stream left. */
    static void clearStreamStatus(Audioplayer_1609030714_3597670034 outer) {
        outer.infoStatus = "";
    }

    /** The request is over: no task runs and no item waits for its info. */
    static void endInfoRequest(Audioplayer_1609030714_3597670034 outer) {
        // Only drops the references. The task itself is not cancelled here.
        outer.infoTask = null;
        outer.pendingItem = null;
    }

    /** The info dialog starts at its top for the new track. */
    static void scrollInfoToTop(Audioplayer_1609030714_3597670034 outer) {
        if (outer.infoView != null) {
            outer.infoView.scrollTo(0, 0);
        }
    }

    /**
     * Holds the item captured when the fetch began, because pendingItem is cleared before or as
     * the result arrives.
     */
    static final class StreamInfoListener implements ShoutcastMetadataTask.Listener {
        final Audioplayer_1609030714_3597670034 outer;
        final AudioItem item;

        StreamInfoListener(Audioplayer_1609030714_3597670034 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        /**
         * Passes the fetched info to outer together with the item captured at construction.
         */
        @Override
        public void onFetched(ShoutcastMetadata metadata) {
            showStreamInfo(outer, item, metadata);
        }

        /**
         * Only records the URL for codes -3 and -1. Dialog 3 and the request are left as they are.
         */
        @Override
        public void onFetchError(String fetchUrl, int networkResponseCode) {
            // Remember the URL for these two error codes
            if (networkResponseCode == -3
                    || networkResponseCode == -1) {
                // Any other code leaves the URL recorded earlier unchanged.
                outer.lastFetchUrl = fetchUrl;
            }
        }
    }

    /**
     * Shared by the asset and remote tasks, whose results both end here.
     */
    static final class FileInfoListener implements AudioMetadataListener {
        final Audioplayer_1609030714_3597670034 outer;
        final AudioItem item;

        FileInfoListener(Audioplayer_1609030714_3597670034 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(AudioMetadata audioMetadata) {
            // Removes dialog 3 first and shows dialog 2 only after infoAvailable is set.
            outer.removeDialog(3);
            endInfoRequest(outer);
            outer.infoTitle = item.title;
            // A null result blanks artist, album and genre instead of keeping the previous track's
            // values.
            if (audioMetadata != null) {
                outer.infoArtist = audioMetadata.artist;
                outer.infoAlbum = audioMetadata.album;
                outer.infoGenre = audioMetadata.genre;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            // The comment is always cleared. Title and location always come from the item.
            outer.infoComment = "";
            outer.infoLocation = item.uri;
            // Without this, a status left by an earlier stream would appear under this file's
            // info.
            clearStreamStatus(outer);
            outer.infoAvailable = true;
            scrollInfoToTop(outer);
            outer.showDialog(2);
        }
    }

    /**
     * Posted when the asset cannot be opened, so a dialog still appears with the item's own title
     * and location.
     */
    static final class FileInfoFallback implements Runnable {
        final Audioplayer_1609030714_3597670034 outer;
        final AudioItem item;

        FileInfoFallback(Audioplayer_1609030714_3597670034 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        /**
         * Fills the same fields as the listener given no metadata: artist, album, genre and comment
         * blank, title and location from the item. Here scrollInfoToTop is called before the fields
         * are set.
         */
        @Override
        public void run() {
            outer.removeDialog(3);
            endInfoRequest(outer);
            scrollInfoToTop(outer);

            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoLocation = item.uri;
            clearStreamStatus(outer);
            outer.infoAvailable = true;
            outer.showDialog(2);
        }
    }

    /**
     * Posted when dialog 3 is prepared without a pending item.
     */
    static final class TrackInfoUnavailable implements Runnable {
        final Audioplayer_1609030714_3597670034 outer;

        TrackInfoUnavailable(Audioplayer_1609030714_3597670034 outer) {
            this.outer = outer;
        }

        /**
         * Only removes dialog 3 and shows a long toast. No info field or infoAvailable is touched.
         */
        @Override
        public void run() {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setContentView() {
        // The layout must contain R.id.audioplayer_list, which onCreate looks up.
        setContentView(R.layout.audioplayer_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is never reachable from this screen.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1609030714_3597670034_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio Player";
    }

    /**
     * The toolbar colours are not used by this screen.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int labelColor) {
    }
}
