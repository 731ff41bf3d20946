/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the result in a static current playlist and stores the latest status in private shared
 * preferences. A load reads a file through Playlist.PlaylistStore, rejects it as stale when it is
 * older than the allowed age, and on success replaces the current playlist and notifies
 * AudioService. An expand rebuilds the current playlist with tracks from string-array resources
 * through Playlist.PlaylistBuilder and can then save it; a save writes the current playlist to a
 * file. Each outcome goes out as a local broadcast, and a cancel request, handled on the main
 * thread in onStartCommand, flags the worker and cancels the running store or builder so its
 * result is discarded.
 */
package com.ixlerel.dev14624.app1091379;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports the results
 * through local broadcasts.
 */
public class Audioplayer_1609030714_3597670034_PlaylistManager extends IntentService {
    // prefix of the actions and broadcasts of this service
    private static final String PREFIX =
            "com.ixlerel.dev14624.app1091379.Audioplayer_1609030714_3597670034.PlaylistManager.";
    // prefix of the extras of this service
    private static final String EXTRA_PREFIX = "com.ixlerel.dev14624.app1091379.PlaylistManager.extra.";
    // action command to cancel loading/saving
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    // broadcast receiver local extras
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    // broadcast sender local extras
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Playlist id extra, sent with loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    // broadcast action for an error loading/saving
    private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
    // action for loading a playlist with filename
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    // action for saving a playlist with filename
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    // broadcast action for a loaded playlist
    private static final String ACTION_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    // broadcast action for a saved playlist
    private static final String ACTION_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Extras of an expand request: the ids of the four string-array resources read for the new
     * tracks, plus whether to save the result to the filename extra.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    // action for expanding track URIs based upon the current playlist
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    // maximum age of a playlist file that is loaded
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // default maximum age: one day
    private static final long DEFAULT_MAX_AGE = 1000L * 3600L * 24L;
    // broadcast action for a playlist that could not be loaded
    private static final String ACTION_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast after a successful expand; it carries only the playlist id.
     */
    private static final String ACTION_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Process-wide playlist shared by all requests: a successful load or expand replaces it, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Created in onCreate, so it exists before any intent is handled; every result broadcast goes
     * through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by the worker thread, hence volatile;
     * once set it stays true for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the store of the current load or save, so a cancel or onDestroy on the main thread can
     * reach it while the worker uses it.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * In-memory copy of the last status set; broadcasts read their status extra from here, while
     * other components read the copy kept in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1609030714_3597670034_PlaylistManager() {
        super(Audioplayer_1609030714_3597670034_PlaylistManager.class.getSimpleName());
    }

    /**
     * All action and broadcast names of this service start with this string.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Replaces the shared playlist without loading, so a later expand or save uses it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any existing file is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1609030714_3597670034_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * These checks read the persisted status, so they report the last step recorded; after a
     * finished operation the status is a result such as FRESH or SAVED and they return false.
     */
    static boolean isExpanding(ContextWrapper cw) {
        final PlaylistStatus ps = readStatus(cw);
        return ps == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus ps = readStatus(cw);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus ps = readStatus(cw);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context the context to use when accessing app preferences
     * @return the last known status of loading/saving operations
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(
                "com.ixlerel.dev14624.app1091379.Audioplayer_1609030714_3597670034.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                final String codeString = prefs.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(codeString);
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop loading or expanding the playlist in the background
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            // Cancels the store the same way onStartCommand does; it is skipped while SAVING so
            // that leaving the service does not cut short a save.
            loader.state = Playlist.PlaylistStore.State.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than one day (86,400,000 ms) is reported as
                // STALE.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                // A null or empty filename fails at once with ERROR_LOADING, without touching any
                // file.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The result is dropped if a cancel arrived at any point, through the flag or
                    // through the store or builder, even when loading itself finished.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // at this point, playlist is loaded
                            if (playlist != null) {
                                // and an optional broadcast can be sent
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only after a load that succeeded
                                // and was not cancelled.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // at this point, playlist is NULL
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is STALE, NOT_FOUND or ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so the source stays the same even if the shared playlist
                // is replaced while building.
                final Playlist current = currentPlaylist;
                if (current != null) {
                    final String playlistId = current.id;
                    // Each id defaults to 0 when the extra is missing; every id sent must name a
                    // string-array resource.
                    final int fileIds = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleIds = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptIds = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeIds = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save runs only when this extra is true; savePlaylist then rejects a null
                    // filename with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist;
                    // A cancel that arrived before expanding starts ends the request without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        playlist = null;
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder keeps the id and title of the current playlist, and the
                            // lines below copy its other metadata, so the result keeps the
                            // identity of the playlist it replaces.
                            expander = new Playlist.PlaylistBuilder(current.id, current.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(fileIds);
                                final String[] titles = res.getStringArray(titleIds);
                                final String[] descripts = res.getStringArray(descriptIds);
                                final String[] types = res.getStringArray(trackTypeIds);
                                expander.description = current.description;
                                expander.author = current.author;
                                expander.imageUri = current.imageUri;
                                expander.category = current.category;
                                playlist = expander.addTracks(files, titles, descripts, types).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Checked before the result, because a cancel from onStartCommand can reach
                    // the builder while addTracks or build runs.
                    if (expander != null && expander.isCancelled()) {
                        // expanding was cancelled: stop here
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the new playlist before the broadcast goes out and
                        // before the shared field is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // an optional broadcast can be sent for the expanded playlist
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The status goes from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // save the expanded playlist to file
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared playlist holds; if none was loaded or set,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel acts at once even while the
     * worker is still busy with an earlier request; the cancel intent is then queued like any
     * other and does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                // stop the loader
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.State.CANCELLED;
                }

                // stop the expander
                if (expander != null) {
                    expander.cancel();
                }
                // make sure the service is stopped
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the file was read and is fresh enough; in every other case it
     * returns null and the status says why.
     */
    private Playlist loadPlaylist(String filename, long freshnessThreshold) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // read the file
                final long now = System.currentTimeMillis();

                // A cancelled load that did not fail keeps the LOADING status here; the caller
                // then sees the cancelled store and reports CANCELLED_LOADING.
                loader.load(this, filename);

                // The result stays null here. A file that is no playlist gives ERROR_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    // do not try to access result if the loader was cancelled
                    // or had an error
                    if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: now 1,000,000 and file timestamp 900,000 give an age of 100,000 ms,
                    // which is under the one-day default, so the file counts as FRESH; a negative
                    // age means a timestamp in the future and counts as STALE.
                    final long fileAge = now - loader.timestamp;
                    if (freshnessThreshold > 0 &&
                            (fileAge < 0L || fileAge > freshnessThreshold)) {
                        // file is too old (or apparently from the future)
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // the loaded playlist
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its handler must come
                // before the general one or NOT_FOUND would never be set.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING, with the error
     * broadcast carrying the filename that was given.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, so a cancel during the save reaches this store too;
            // onDestroy leaves it alone because the status is SAVING.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        } else {
            error = true;
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Store the new status after loading/saving
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so a broadcast sent right after carries the new status, and is
        // then persisted for readStatus.
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * The status extra tells receivers which step failed or was cancelled; the filename and id
     * extras are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.ixlerel.dev14624.app1091379.Audioplayer_1609030714_3597670034.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {

                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call right after this one already
                // sees the new value.
                prefsEditor.commit();
            }
        }
    }
}
