/*
 * Plays one playlist's tracks with a single MediaPlayer and reports progress as local broadcasts.
 * Start commands PLAY, PAUSE, STOP, PREVIOUS and NEXT drive start, pause, resume and stop. Every
 * state change goes through setState, which updates the playlist, the cache entry, the position
 * ticker, the foreground notification and STATE_CHANGED together. A PLAY for a playlist not yet
 * held is parked in pendingPlay until a manager's worker thread hands the loaded playlist over
 * through the static instance on the main thread. All fields are touched only on the main thread.
 */
package com.ixlerel.dev14624.app1091379;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Bound and started service that plays the current item of the playlist it holds with a
 * MediaPlayer: a bundled asset, the downloaded copy from AudioCacheService, or the remote uri
 * streamed. It reports through local broadcasts and keeps the playlist's state and the cache
 * entry's status in step with playback.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Also copied onto playlist.state, so the playlist reports the same state as the service.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Every action, extra and broadcast name is built on this prefix; receivers must use the same
     * strings.
     */
    private static final String PREFIX = "com.ixlerel.dev14624.app1091379.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running instance, set and read on the main thread only. The playlist managers reach it
     * from their worker threads through a main-thread Handler.
     */
    private static AudioService instance;

    PlaybackState state = PlaybackState.Stopped;
    /**
     * Kept between PLAY commands; a PLAY without PLAYER_TYPE keeps the previous value.
     */
    int playerType;
    /**
     * The index of the playing track in playlist, or -1 when the held playlist does not contain
     * it.
     */
    int currentIndex = -1;

    private Playlist playlist;
    /**
     * Starts as an item without a uri, so code can read item without null checks, and updateCache
     * skips it.
     */
    private AudioItem item = AudioItem.empty();
    private MediaPlayer player;
    /**
     * True only between onPrepared and release; every call that needs a prepared player checks it
     * first.
     */
    private boolean prepared;
    /**
     * Both flags are set in start and cleared in release, so they describe only the current
     * player.
     */
    private boolean streaming;
    private boolean fromCache;
    private boolean autoPlay = true;
    /**
     * Lets several setRefreshNeeded(true) calls made before refresher runs produce a single
     * broadcast, since the first run clears the flag.
     */
    private boolean refreshNeeded;
    /**
     * -1 means no seek. Only a value above 0 is applied in onPrepared, since 0 is where playback
     * begins anyway.
     */
    private int pendingSeek = -1;
    /**
     * A PLAY that could not run yet: no playlist, or not the one it names. It runs once
     * setPlaylist gets a playlist with that id (any playlist when it names none).
     */
    private Intent pendingPlay;

    /**
     * Created when the service is constructed, on the main thread, so every Runnable posted here
     * runs on that thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Until the connection arrives, cacheService is null; start then ignores downloaded copies and
     * updateCache records nothing.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * A pending PLAY whose playlist the manager could not load is dropped and reported.
     */
    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive when nothing is pending are ignored.
            if (pendingPlay == null) return;
            pendingPlay = null;
            send(event("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_no_playlist)));
            // A service that was started only for this PLAY has nothing left to do.
            if (state == PlaybackState.Stopped) stopSelf();
        }
    };

    /**
     * Runs only while Playing: every state change removes it, and Playing posts it again.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            broadcastPosition(getCurrentPosition());
            // Reschedules itself every 1000 ms; setState and release remove it.
            handler.postDelayed(this, 1000);
        }
    };

    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            // Skips the broadcast when the flag was cleared before this run.
            if (!refreshNeeded) return;
            refreshNeeded = false;
            broadcastState();
            send(event("NOW_PLAYING_TEXT_CHANGED"));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder holding a reference to this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first, so handOver can reach the service from the moment it exists.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android 8.0; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The cache service tells whether an item has a downloaded copy to play.
        cacheBound = bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing and still returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // Clearing pendingPlay first means a playlist that finishes loading later does not
            // start playback.
            pendingPlay = null;
            stop();
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The playlist decides whether there is a previous track; false leaves the current
            // playback as it is.
            if (playlist != null && playlist.previous()) {
                start(playlist.getCurrentIndex(), -1);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                start(playlist.getCurrentIndex(), -1);
            }
        }
        // START only creates the service; its clients bind with it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player, which records the position reached in the cache, before the service
        // goes away.
        if (state != PlaybackState.Stopped) stop();
        handler.removeCallbacksAndMessages(null);
        broadcastManager.unregisterReceiver(managerReceiver);
        if (cacheBound) unbindService(cacheConnection);
        // Cleared last, so handOver calls posted after this see no service and return.
        instance = null;
        super.onDestroy();
    }

    /**
     * Called on a playlist manager's worker thread once a saved playlist is loaded. A pending PLAY
     * that names this playlist's id plays it.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist, false);
    }

    /**
     * Called on a playlist manager's worker thread with the expanded playlist. The screens hand
     * it to the service; while the service holds a playlist of that id it re-broadcasts its state
     * for them.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist, true);
    }

    /**
     * Posting to the main looper keeps all reads of instance and of the service's fields on the
     * main thread, whatever thread the manager calls from.
     */
    private static void handOver(final Playlist playlist, final boolean expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Results that arrive when no service is running are dropped.
                if (service == null || playlist == null) return;
                if (expanded) {
                    // An expanded playlist is only announced again, and only when it is the one
                    // held; it does not replace the held playlist.
                    if (playlist.isSamePlaylist(service.playlist)) service.setRefreshNeeded(true);
                } else if (service.pendingPlay != null && playlist.id != null
                        && playlist.id.equals(service.pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
                    // A loaded playlist is taken only when a pending PLAY names exactly its id.
                    service.setPlaylist(playlist);
                }
            }
        });
    }

    /**
     * A PLAY naming a playlist the service does not hold asks the manager to load it and waits
     * for it. TITLE, when given, finds the track again if the loaded list moved it. A PLAY for the
     * track already loaded resumes it and applies SEEK_TO.
     */
    private void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY without an id uses whatever playlist is held; one with a different id waits for
        // that playlist.
        if (playlist == null || id != null && !id.equals(playlist.id)) {
            // A newer PLAY replaces any earlier pending one.
            pendingPlay = intent;
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // Without an id or a load intent, nothing is requested, and the PLAY waits until
            // setPlaylist receives a matching playlist.
            if (id != null && loadIntent != null) {
                IntentFilter filter = new IntentFilter(intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX")
                        + "broadcast.PLAYLIST_NOT_LOADED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                // Unregistering first keeps a single registration when several PLAYs ask for a
                // load.
                broadcastManager.unregisterReceiver(managerReceiver);
                broadcastManager.registerReceiver(managerReceiver, filter);
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load drops the request silently; no ERROR is broadcast here.
                    pendingPlay = null;
                }
            }
            return;
        }
        // Without TRACK_INDEX, the playlist's current track is used.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        String title = intent.getStringExtra(PREFIX + "extra.TITLE");
        AudioItem requested = playlist.getItem(index);
        // When TITLE disagrees with the track at index, the first track with that exact title
        // wins; when no track has that title, the index stands.
        if (title != null && (requested == null || !title.equals(requested.title))) {
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem candidate = playlist.getItem(i);
                if (candidate != null && title.equals(candidate.title)) {
                    index = i;
                    break;
                }
            }
        }
        // No current track (-1) plays the first one.
        if (!playlist.isValidIndex(index)) index = 0;
        // -1 means start from the beginning.
        int seekTo = intent.getIntExtra(PREFIX + "extra.SEEK_TO", -1);
        // Same index and same uri with playback active counts as the loaded track, so it is
        // resumed or seeked instead of being restarted.
        if (state != PlaybackState.Stopped && index == currentIndex && item.isSameAs(playlist.getItem(index))) {
            if (seekTo >= 0) seekTo(seekTo);
            if (state == PlaybackState.Paused) resume();
            return;
        }
        // Any other case starts the track over, at seekTo if one was given.
        start(index, seekTo);
    }

    /**
     * Starts the track at index from its beginning, or from seekTo when that is 0 or more.
     */
    private void start(int index, int seekTo) {
        AudioItem next = playlist.getItem(index);
        // An index the playlist has no item for leaves the current playback untouched.
        if (next == null) return;
        // The old player is released before item changes, so its position is saved under the old
        // track's uri.
        release(-1);
        item = next;
        currentIndex = index;
        // Keeps the playlist's current track in step with what is playing, so PREVIOUS and NEXT
        // move from here.
        playlist.setCurrentIndex(index);
        pendingSeek = seekTo;
        player = new MediaPlayer();
        // A partial wake lock keeps the CPU running while the screen is off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A cached path is used only while the cache service is bound and reports the uri as
            // cached.
            String path = cacheService != null && cacheService.isCached(item.uri) ? cacheService.getPath(item.uri) : null;
            if (item.isAsset()) {
                String folder = playlist.folder;
                // The asset path is the playlist folder joined to the uri: folder "audio" and uri
                // "a.mp3" give "audio/a.mp3". An empty folder uses the uri alone.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The player keeps its own copy of the descriptor, so this one is closed right
                    // after setDataSource.
                    fd.close();
                }
            } else if (path != null && path.length() > 0 && new File(path).exists()) {
                // The downloaded copy is played only if its file still exists; otherwise the uri
                // is used.
                player.setDataSource(path);
                fromCache = true;
            } else {
                player.setDataSource(item.uri);
                // Only REMOTE and STREAM items count as streaming; a LOCAL uri plays without that
                // flag.
                streaming = item.isRemote();
            }
            // Preparation finishes asynchronously in onPrepared; until then prepared is false.
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure while setting the data source, such as a missing asset or a bad uri,
            // stops playback and reports ERROR.
            fail();
            return;
        }
        // TRACK_CHANGED goes out before the Preparing state, so receivers know the new index when
        // the state arrives.
        send(event("TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
        setState(PlaybackState.Preparing);
        send(event("NOW_PLAYING_TEXT_CHANGED"));
    }

    /**
     * Playing or Preparing goes to Paused; Paused goes back to playing.
     */
    private void pause() {
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            // A player still preparing is not paused here. The state becomes Paused, so onPrepared
            // will not start it.
            if (prepared) player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Paused) {
            // PAUSE therefore toggles between playing and paused.
            resume();
        }
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            // Without a prepared player, Preparing makes onPrepared start playback when it
            // finishes.
            setState(PlaybackState.Preparing);
        }
    }

    private void stop() {
        release(-1);
        setState(PlaybackState.Stopped);
        send(event("NOW_PLAYING_TEXT_CHANGED"));
    }

    private void fail() {
        // Tracks without a title are named by their uri in the error message.
        String name = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        stop();
        send(event("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, name)));
    }

    /**
     * Frees the player and marks its item STOPPED in the cache, at position, or where it was
     * when position is -1.
     */
    private void release(int position) {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            // The position is read while the player still exists. An unprepared player gives -1,
            // and then only the STOPPED status is recorded, without a position.
            if (position < 0) position = getCurrentPosition();
            player.release();
            player = null;
            updateCache(CacheItem.Status.STOPPED, position);
        }
        // The flags are reset even when there was no player, so a failed start leaves them false.
        prepared = false;
        streaming = false;
        fromCache = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist mirrors the service's state on every change.
        if (playlist != null) playlist.state = newState;
        if (newState == PlaybackState.Paused) {
            // Pausing stores where playback stopped, so a later PLAY can seek back to it.
            updateCache(CacheItem.Status.PAUSED, getCurrentPosition());
        } else if (newState != PlaybackState.Stopped) {
            // Preparing and Playing both record PLAYING, or STREAMING for a remote source, without
            // touching the saved position.
            updateCache(streaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING, -1);
        }
        handler.removeCallbacks(positionUpdater);
        // The position ticker runs only while Playing, so positions are broadcast only then.
        if (newState == PlaybackState.Playing) handler.post(positionUpdater);
        if (newState == PlaybackState.Stopped) {
            // Stopping drops the foreground status and removes the notification.
            stopForeground(true);
        } else {
            // Any state other than Stopped keeps the service in the foreground, with the
            // now-playing text as the title.
            startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getNowPlayingText())
                    .setOngoing(true)
                    .build());
        }
        // STATE_CHANGED is sent after the cache and notification are updated, so receivers see
        // consistent state.
        broadcastState();
    }

    private void updateCache(CacheItem.Status status, int position) {
        // Nothing is recorded while the cache service is not bound or the item has no uri.
        if (cacheService == null || item.uri == null) return;
        // A position of 0 or more is saved with the status; -1 changes the status only.
        if (position >= 0) {
            cacheService.setProgress(item.uri, position, status);
        } else {
            cacheService.setStatus(item.uri, status);
        }
    }

    private Intent event(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        // The default category lets receivers whose filters add CATEGORY_DEFAULT match these
        // broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastState() {
        send(event("STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType)
                .putExtra(PREFIX + "extra.CURRENT_ITEM", item));
    }

    private void broadcastPosition(int position) {
        send(event("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position)
                .putExtra(PREFIX + "extra.FILE", item.uri));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A seek requested before preparation is applied now, and then cleared so a later prepare
        // does not repeat it.
        if (pendingSeek > 0) mp.seekTo(pendingSeek);
        pendingSeek = -1;
        // If the state changed to Paused during preparation, or autoPlay is off, the track stays
        // paused at its start or seek point.
        if (state == PlaybackState.Preparing && autoPlay) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /**
     * The finished track is saved at 0. The playlist picks the next one by its repeat mode and
     * playback order; without one playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Releasing at 0 records the finished track as starting over from the beginning next time.
        release(0);
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            start(playlist.getCurrentIndex(), -1);
        } else {
            setState(PlaybackState.Stopped);
            send(event("NOW_PLAYING_TEXT_CHANGED"));
            // The service stops itself when the playlist has nothing more to play.
            stopSelf();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    /**
     * The playlist's index and state follow the service only when it holds the item being played.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // By uri: a reloaded playlist holds new item objects.
        currentIndex = playlist != null ? playlist.indexOfUri(item.uri) : -1;
        if (playlist == null) return;
        // The playlist's current index is moved only when it holds the playing track; otherwise
        // its own index is kept.
        if (currentIndex != -1) playlist.setCurrentIndex(currentIndex);
        // A playlist without the playing track is marked Stopped even while this service plays
        // something else.
        playlist.state = currentIndex != -1 ? state : PlaybackState.Stopped;
        if (pendingPlay != null) {
            String id = pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID);
            // A pending PLAY without an id accepts whatever playlist arrives.
            if (id == null || id.equals(playlist.id)) {
                Intent intent = pendingPlay;
                pendingPlay = null;
                // The receiver is unregistered before play runs, because play may register it
                // again for another load.
                broadcastManager.unregisterReceiver(managerReceiver);
                play(intent);
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return item;
    }

    public PlaybackState getState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    public String getNowPlayingText() {
        // While stopped, the text is the no_track string, whatever item was last played.
        if (state == PlaybackState.Stopped) return getString(R.string.no_track);
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    /**
     * Re-broadcasts the state and the now-playing text once, on the main thread.
     */
    public void setRefreshNeeded(boolean refreshNeeded) {
        this.refreshNeeded = refreshNeeded;
        // Setting false only clears the flag; a refresher already posted then does nothing.
        if (refreshNeeded) handler.post(refresher);
    }

    /**
     * False leaves a prepared track Paused instead of starting it.
     */
    public void setAutoPlay(boolean autoPlay) {
        // Takes effect at the next onPrepared; a track already playing is not paused.
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist, the mode is not stored anywhere.
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        // Without a playlist, SEQUENTIAL is reported.
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPlayingFromCache() {
        return fromCache;
    }

    /**
     * In ms; -1 while nothing is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // -1 while nothing is prepared; otherwise the player's duration in ms.
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Before the track is prepared the position is kept and applied once it is.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // Listeners get the new position at once instead of waiting for the next tick.
            broadcastPosition(position);
        } else {
            pendingSeek = position;
        }
    }

    /**
     * These getters let callers build start intents with the exact action strings onStartCommand
     * compares against.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
