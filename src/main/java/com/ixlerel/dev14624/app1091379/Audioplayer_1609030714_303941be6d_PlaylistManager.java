/*
 * Runs playlist loading, expanding and saving as queued work on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a stored playlist by filename,
 * checks its age and, when accepted, makes it the shared loaded playlist. An expand rebuilds that
 * loaded playlist with extra tracks from string-array resources and can then save the result.
 * Every state change goes through setStatus, which keeps the status both in a volatile field used
 * for broadcast extras and in private SharedPreferences, so the static getStatus, isLoading,
 * isExpanding and isBusy helpers can answer from any context. A cancel intent is intercepted on
 * the main thread in onStartCommand and flags the current store and builder, which the worker
 * checks once the current step returns.
 */
package com.ixlerel.dev14624.app1091379;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one intent at a time on a single worker thread, so load, expand and save
 * never overlap within one instance, while onStartCommand and onDestroy run on the main thread.
 */
public class Audioplayer_1609030714_303941be6d_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.ixlerel.dev14624.app1091379.Audioplayer_1609030714_303941be6d.PlaylistManager.action.LOAD";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev14624.app1091379.Audioplayer_1609030714_303941be6d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_EXPAND = "com.ixlerel.dev14624.app1091379.Audioplayer_1609030714_303941be6d.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev14624.app1091379.Audioplayer_1609030714_303941be6d.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev14624.app1091379.Audioplayer_1609030714_303941be6d.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev14624.app1091379.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev14624.app1091379.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ixlerel.dev14624.app1091379.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev14624.app1091379.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev14624.app1091379.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev14624.app1091379.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev14624.app1091379.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev14624.app1091379.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev14624.app1091379.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev14624.app1091379.Audioplayer_1609030714_303941be6d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev14624.app1091379.Audioplayer_1609030714_303941be6d.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev14624.app1091379.Audioplayer_1609030714_303941be6d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev14624.app1091379.Audioplayer_1609030714_303941be6d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PREFS_NAME = "com.ixlerel.dev14624.app1091379.Audioplayer_1609030714_303941be6d.PlaylistManager";
    /**
     * Single key holding the status enum's name; getStatus maps it back with valueOf, so the
     * stored value must be a name written by persistStatus.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * Shared by all instances and callers: replaced when a load or expand succeeds and through
     * setLoadedPlaylist, and read by ACTION_EXPAND and ACTION_SAVE as their input.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy on the
     * main thread read them to cancel the work in flight; a new store is created by each load and
     * each save.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Once set by a cancel intent it is never reset, so later intents handled by this same
     * instance also see it.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcast extras read this field rather than the
     * persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1609030714_303941be6d_PlaylistManager() {
        super("Audioplayer_1609030714_303941be6d_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started with this
     * intent accepts a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1609030714_303941be6d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getPackagePrefix() {
        return PREFS_NAME + ".";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, so callers outside the service can see progress even when no
     * instance is running; a missing key yields UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading, so with status EXPANDING isLoading, isExpanding and isBusy are
     * all true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * SAVING and EXPANDING count as busy; LOADING alone does not.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the store is left alone, so destroying the service does not mark
        // a running save cancelled; a load or expand still in progress is cancelled.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null)
                store.state = Playlist.PlaylistStore.State.CANCELLED;
            if (builder != null)
                builder.cancel();
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is persisted before any work starts, so isLoading is true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day. createLoadIntent always
                // sets 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // A cancellation replaces whatever status loadPlaylist set with
                    // CANCELLED_LOADING and sends an error broadcast instead of a loaded one.
                    if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // A null result here means loadPlaylist left STALE, NOT_FOUND or
                            // ERROR_LOADING, and the broadcast carries that status name.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    // A null or empty filename is rejected without touching storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion starts from the playlist left by a previous load or by
                // setLoadedPlaylist; with none, the error branch at the end reports
                // ERROR_EXPANDING.
                final Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    final String loadedPlaylistId = loadedPlaylist.id;
                    // Callers must supply all four extras as string-array resource IDs, since each
                    // is passed to getStringArray and the default 0 names no resource.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename is not equal to "", so with the flag set save is true;
                    // savePlaylist then rejects the null name with ERROR_SAVING and an error
                    // broadcast. An empty filename turns saving off.
                    final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Only the flag is checked here; a builder cancelled while building is caught
                    // after build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the field before building, so a cancel
                            // intent or onDestroy on the main thread can cancel it mid-build.
                            builder = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                            if (builder != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copies the loaded playlist's metadata so the expanded playlist
                                // keeps its id, title, description, image, author and category.
                                builder.description = loadedPlaylist.description;
                                builder.imageUri = loadedPlaylist.imageUri;
                                builder.author = loadedPlaylist.author;
                                builder.category = loadedPlaylist.category;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins over a built playlist: the result is discarded and the id
                    // captured before building is reported.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (playlist != null) {
                        // AudioService gets the playlist first, then broadcastPlaylistExpanded
                        // makes it the shared playlist and notifies receivers, and saving comes
                        // last, so the expanded broadcast is sent even if the save then fails.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently loaded; savePlaylist reports ERROR_SAVING
                // when there is none.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist loadedPlaylist = getLoadedPlaylist();
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Time is taken before reading, so the duration of the read does not add to the
                // age.
                final long nowMilliSecs = System.currentTimeMillis();
                store.load(this, filename);
                // A store cancelled during load leaves the status at LOADING and returns null;
                // onHandleIntent then sets CANCELLED_LOADING.
                if (!store.isCancelled()) {
                    if (!store.isFailed()) {
                        final long ageMilliSecs = nowMilliSecs - store.timestamp;
                        // A max age of 0 or less turns the check off. Otherwise, for example, max
                        // age 86,400,000 and a timestamp 90,000,000 ms ago give an age of
                        // 90,000,000, which exceeds it, so the status is STALE and null is
                        // returned; a timestamp in the future gives a negative age and is stale
                        // too.
                        if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = store.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told about an accepted playlist here, before
                            // onHandleIntent broadcasts it.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Nothing is written without both a playlist and a non-empty filename; the error broadcast
        // then carries ERROR_SAVING.
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the store field, so a cancel intent during the save sets this store's state
            // to CANCELLED, while onDestroy skips it because status is SAVING.
            store = new Playlist.PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    // SAVED is set only when save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is set before sending, so receivers that call getLoadedPlaylist
            // get this playlist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing loaded, such as STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same order as the loaded broadcast: the expanded playlist becomes the shared one
            // before receivers are told.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every error broadcast carries the current status name, which tells which operation failed or
     * was cancelled; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each change is written through to preferences, so the static getters reflect it at once.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(PREFS_KEY_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences.Editor editor;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the caller goes on to broadcast.
                editor.commit();
            }
        }
    }
}
