/*
 * Keeps one in-memory map of audio cache entries, keyed by uri, for the cache file named in
 * currentFile, and coordinates worker services through in-process broadcasts: FileDownloader
 * fetches audio, AudioCacheLoader reads cache files, AudioCacheSaver writes them, and
 * AudioCacheUpdater marks downloads in cache files that are not current. Commands arrive through
 * onStartCommand or the public methods; results come back to four receivers, which update the map,
 * the downloading set and the foreground notification, then send AudioCache broadcasts to
 * listeners. The static cacheMaps holds maps by file name, and startSaver registers a map there
 * before naming it to the saver. loadingFile and savingFile suppress duplicate loads and saves,
 * and lastChangeTime against lastSaveTime decides whether a save is due.
 */
package com.ixlerel.dev14624.app1091379;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheManager {

    /**
     * Shared by every instance through static state and keyed by cache file name. putMap creates
     * it as a ConcurrentHashMap on first use, so it is null until then and getMap checks for that.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Names the cache file that the active map belongs to. It is empty until setCurrent runs,
     * serves as the default for SAVE_CACHE and LOAD_CACHE, and is attached to each download so
     * that results can be routed back.
     */
    private String currentFile = "";
    /**
     * A file to load once the running save ends. Each saver result starts a loader for it and
     * clears it, and startLoader or a LOADED for the same name also clears it.
     */
    private String pendingFile = "";
    /**
     * Name being saved. startSaver refuses the same name again until the saver's SAVED, CANCELLED
     * or ERROR for that name resets it to empty.
     */
    private String savingFile;
    /**
     * Name being loaded by a normal load. startLoader refuses the same name again, and the
     * CANCELLED, FILE_NOT_FOUND and ERROR handlers only act on a broadcast whose name matches this
     * field.
     */
    private String loadingFile;

    /**
     * hasChanged compares these two. Status changes and completed loads stamp lastChangeTime, and
     * a confirmed save stamps lastSaveTime with the time it was requested.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Optional in-process listener. statusListener calls it after sending the STATUS_CHANGE
     * broadcast.
     */
    private StatusListener listener;

    /**
     * Number of downloads that this service started under the foreground notification and that
     * have not finished. startForegroundNotification adds one, and finishDownload subtracts one
     * and leaves foreground at zero.
     */
    private int activeCount;
    /**
     * Built lazily and reused for every progress update. Repeated notify calls therefore change
     * one notification, and setOnlyAlertOnce keeps them quiet.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate. Every registration and broadcast goes through LocalBroadcastManager, so
     * events stay inside the app's process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Uris with a download that is in flight, added by download() and by DOWNLOADING events. The
     * field is set to null whenever it empties, which is why isDownloading checks for null first.
     */
    private Set<String> downloading;

    /**
     * Given to every map this service creates or adopts. It turns map-driven deletions into a
     * DELETED broadcast, or into an ERROR broadcast that carries the unable_to_delete_file message
     * with the path.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built at field initialisation with a capacity of 1024 so that a map exists before onCreate,
     * which replaces it only if it is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cache = new AudioCacheMap(1024, fileDeleteListener);

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all of them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Hands the application context to the static fields of AudioCacheMap and NetworkUtil.
        // This must happen before any map operation or connectivity check that needs a context.
        AudioCacheMap.context = NetworkUtil.context = getApplicationContext();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // given to notificationBuilder, and the channel uses low importance with no badge, lights
        // or vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Attaching statusListener here means that every status change in the starting map stamps
        // lastChangeTime and is broadcast.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(capacity(), fileDeleteListener);
        }
        cache.statusListener = statusListener;

        // The null checks register each receiver once per instance. onDestroy unregisters them and
        // sets them back to null.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14624.app1091379.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev14624.app1091379.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixlerel.dev14624.app1091379.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev14624.app1091379.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev14624.app1091379.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14624.app1091379.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev14624.app1091379.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev14624.app1091379.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resets the save guard so that the first startSaver call for any name proceeds.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14624.app1091379.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev14624.app1091379.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixlerel.dev14624.app1091379.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev14624.app1091379.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14624.app1091379.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev14624.app1091379.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev14624.app1091379.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFile when
     * FILENAME is missing, DOWNLOAD and DELETE use FROM_URI as the key, and START and SET_ITEM do
     * nothing. START_NOT_STICKY means the system does not restart the service with a null intent
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.ixlerel.dev14624.app1091379.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.ixlerel.dev14624.app1091379.AudioCache.action.SAVE_CACHE")) {
            // Request to save the cache.
            String savedFile = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FILENAME");
            // Example: with no FILENAME and currentFile "a.cache", the service saves "a.cache". If
            // both are empty, startSaver receives an empty or null key and does nothing.
            if ((savedFile == null || savedFile.length() == 0) && currentFile != null && currentFile.length() > 0) {
                savedFile = currentFile;
            }
            // ONLY_IF_CHANGED, as sent by requestSave, skips the save unless hasChanged reports
            // changes since the last confirmed save.
            if (! intent.getBooleanExtra("com.ixlerel.dev14624.app1091379.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                startSave(savedFile);
            }
        } else if (action.equals("com.ixlerel.dev14624.app1091379.AudioCache.action.LOAD_CACHE")) {
            // Request to load a cache file.
            String loadFile = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FILENAME");
            if ((loadFile == null || loadFile.length() == 0) && currentFile != null && currentFile.length() > 0) {
                loadFile = currentFile;
            }
            startLoader(loadFile);
        } else if (action.equals("com.ixlerel.dev14624.app1091379.AudioCache.action.SET_ITEM")) {
            // Not handled here.
        } else if (action.equals("com.ixlerel.dev14624.app1091379.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false when they are absent, and the PendingIntent
            // may be null.
            download(
                    intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI"),
                    intent.getBooleanExtra("com.ixlerel.dev14624.app1091379.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.ixlerel.dev14624.app1091379.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.ixlerel.dev14624.app1091379.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.ixlerel.dev14624.app1091379.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI"));
        }

        // A command is handled once and is not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Unregisters the receivers first, so saver and loader results that arrive afterwards are not
     * received. saveIfChanged still starts a saver for currentFile. The listeners are then
     * detached and cache is set to null, so the getters return their defaults, while any entry for
     * the map in cacheMaps stays.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.fileDeleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The save timestamp is the time the save was requested, so a change made while a save is
     * running still counts. Example: a save requested at 900 is confirmed, a change then happens
     * at 1000, and 1000 > 900 means the cache has changed.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the notification once with the downloading title, the system download icon and an
     * ongoing flag. Later callers only change its text and progress.
     */
    private NotificationCompat.Builder notificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Sets the set back to null once its last key is gone, so an idle service holds no set.
     */
    private void removeDownloading(String key) {
        if (downloading != null) {
            downloading.remove(key);
            if (downloading.isEmpty()) {
                downloading = null;
            }
        }
    }

    /**
     * Called once for each download that ends. The count is clamped at zero, and when it reaches
     * zero any changes are saved and the foreground notification is removed. Example: with two
     * downloads running, the first to end brings the count to 1 and the notification stays; the
     * second brings it to 0, which saves and stops foreground.
     */
    private void finishDownload() {
        activeCount = activeCount - 1;
        if (activeCount <= 0) {
            activeCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Always saves the active map, whatever key it is stored under.
     */
    private void startSave(String key) {
        startSaver(key, cache);
    }

    /**
     * Each call counts one more active download. startForeground with the same id replaces the
     * single notification instead of adding another.
     */
    private void startForegroundNotification(Notification notification) {
        activeCount = activeCount + 1;
        startForeground(R.id.audio_download_notification, notification);
    }


    /**
     * Tells listeners that a cache file's entries are now in memory.
     */
    final void broadcastLoaded(String key) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14624.app1091379.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message or uri, unlike the two-argument form.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14624.app1091379.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String key) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI", key);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Saves the active map under currentFile only when hasChanged is true. startSaver then ignores
     * the request if currentFile is empty or already being saved.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            final long now = System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }

    /**
     * Reports a deleted download, with the uri and the path of the removed file.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev14624.app1091379.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev14624.app1091379.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev14624.app1091379.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError(String file, String errMsg) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14624.app1091379.extra.ERROR_MESSAGE", errMsg);
        intent.putExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only one load name is tracked, so starting a different file replaces loadingFile, and later
     * CANCELLED, FILE_NOT_FOUND or ERROR results for the earlier file no longer match. The
     * FILENAME extra is the only input the loader gets from here.
     */
    final void startLoader(String file) {
        if (file != null && file.length() > 0 && ! file.equals(loadingFile)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ixlerel.dev14624.app1091379.extra.FILENAME", file);
            loadingFile = file;
            startService(intent);
            if (file.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Registers the map in cacheMaps under the key before starting the saver with only the name
     * and a timestamp. That timestamp comes back in SAVED and becomes lastSaveTime.
     * startForegroundService is used, so from API 26 the saver must enter the foreground promptly.
     */
    private void startSaver(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0 && map != null && ! key.equals(savingFile)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            putMap(key, map);
            intent.putExtra("com.ixlerel.dev14624.app1091379.extra.FILENAME", key);
            intent.putExtra("com.ixlerel.dev14624.app1091379.extra.TIMESTAMP", System.currentTimeMillis());
            savingFile = key;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With a live instance the service saves directly. Without one it starts the service with
     * SAVE_CACHE and ONLY_IF_CHANGED, so a save runs only if that instance reports changes.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        }
        else {
            final Intent intent = new Intent("com.ixlerel.dev14624.app1091379.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.ixlerel.dev14624.app1091379.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Returns NONE once onDestroy has cleared cache.
     */
    @Override
    public final CacheItem.Status getStatus(String key) {
        if (cache != null) {
            return cache.getStatus(key);
        }
        else {
            return CacheItem.Status.NONE;
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Returns -1 once onDestroy has cleared cache.
     */
    @Override
    public final int getProgress(String key) {
        if (cache != null) {
            return cache.getProgress(key);
        }
        else {
            return -1;
        }
    }

    public final void setProgress(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgress(key, progress, status);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Returns the part after the last separator. Backslash is tried only when the path has no '/'.
     * Example: "/music/a/b.mp3" gives "b.mp3", "x\\y.mp3" gives "y.mp3", a name with no separator
     * is returned unchanged, and null gives "".
     */
    private static String fileName(String path) {
        if (path == null) return "";

        // Remove path from file name.
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            path = path.substring(pos + 1);
        }

        return path;
    }

    /**
     * Capacity used for new cache maps.
     * */
    static int capacity() {
        return 1024;
    }

    /**
     * Returns null for an empty name or before any map has been registered.
     */
    public static AudioCacheMap getMap(String file) {
        if (file != null && file.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(file);
        }
        else {
            return null;
        }
    }

    /**
     * An unknown file gets a fresh empty map, which is registered and then filled by an
     * asynchronous load. A known file reuses its map. With putCurrentFile the current in-memory
     * entries are merged into either. In both cases currentFile changes at once, before any
     * load completes.
     */
    private void switchCache(String file, boolean putCurrentFile) {
        AudioCacheMap map = getMap(file);
        if (map == null) {
            map = new AudioCacheMap(capacity(), fileDeleteListener);
            // Entries collected in the outgoing map are copied into the new map before it becomes
            // the active one.
            if (putCurrentFile && cache != null) map.merge(cache);
            cache = map;
            cache.statusListener = statusListener;
            // Registered before the loader starts, so that the LOADED handler's call to
            // switchCache finds a map under this name.
            putMap(file, cache);
            startLoader(file);
        }
        else  {
            map.fileDeleteListener = fileDeleteListener;
            map.statusListener = statusListener;
            // The identity check stops a map from being merged into itself, for example when
            // LOADED arrives for the map that is already active.
            if (putCurrentFile && cache != null && map != cache) {
                map.merge(cache);
            }
            cache = map;
        }
        currentFile = file;
    }

    /**
     * ArraySet ignores duplicates, so a uri reported several times is held once.
     */
    private void addDownloading(String key) {
        if (downloading == null) {
            downloading = new ArraySet<>();
        }
        downloading.add(key);
    }

    /**
     * A null map removes the file's entry, and an empty or null file name is ignored.
     * ConcurrentHashMap accepts neither null keys nor null values.
     */
    public static void putMap(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(file, map);
                } else {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Stores "notfound_" plus the file name in the private "AudioCacheService" preferences.
     * preload reads this flag and does not load that file again. apply writes in the background.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    // Merges the current cache into the one loaded from the given file, then deletes that file.
    private boolean mergeAndDelete(String file) {
        // Requires a map that the loader has registered under the file name, and a file other than
        // currentFile. It returns false otherwise, and then the caller sends no LOADED.
        if (file != null && file.length() > 0 && ! file.equals(currentFile)) {
            AudioCacheMap newMap = getMap(file);
            if (newMap != null) {
                if (newMap != null) {
                    newMap.fileDeleteListener = fileDeleteListener;
                    newMap.statusListener = statusListener;
                    if (newMap != cache && cache != null) {
                        newMap.merge(cache);
                    }
                    // The merged map becomes the current cache and is registered under
                    // currentFile, not under the loaded file's name, unless currentFile is still
                    // loading: its LOADED then merges this cache into the map loaded from it.
                    cache = newMap;
                    if (! currentFile.equals(loadingFile)) putMap(currentFile, cache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete runs in the background with its result ignored. The file is then
                // marked not found and its map unregistered, so it is merged only once.
                File srcFile = AudioCacheService.this.getFileStreamPath(file);
                String srcPath = srcFile.getAbsolutePath();
                if (srcFile.exists()) {
                    FileDeleter task = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean result) {
                            // Result is ignored.
                        }
                    });

                    task.execute(srcPath);
                }
                markNotFound(this, file);
                if (file != null && file.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(file);
                }
            }
            else {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Attached to every active map. Each status change stamps lastChangeTime, which hasChanged
     * reads, and sends STATUS_CHANGE with the status name and the key.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev14624.app1091379.extra.STATUS", status.name());
            intent.putExtra("com.ixlerel.dev14624.app1091379.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };


    /**
     * Handles the updater's results for downloads recorded in cache files that were not current.
     * SAVED fires any autoplay intent and broadcasts DOWNLOADED, while CANCELLED and ERROR only
     * clean up keys that are still tracked.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14624.app1091379.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.PATH");
                    if (intent.getBooleanExtra("com.ixlerel.dev14624.app1091379.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev14624.app1091379.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Don't care.
                            }
                        }
                    }
                    // finishDownload runs only for keys that are still tracked. A download that
                    // the DOWNLOADED handler has already counted down is not counted down a second
                    // time.
                    if (isDownloading(key)) {
                        removeDownloading(key);
                        broadcastDownloaded(key, path);

                        finishDownload();
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.ixlerel.dev14624.app1091379.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled updating file, clean up.
                final String key = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    removeDownloading(key);

                    finishDownload();
                }
            }
            else if ("com.ixlerel.dev14624.app1091379.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Error updating file, clean up.
                final String key = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    removeDownloading(key);

                    finishDownload();
                }
            }
        }
    }


    /**
     * Handles results from AudioCacheLoader, both for normal loads started by startLoader or
     * switchCache and for preloads flagged MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev14624.app1091379.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    // Preload results never touch loadingFile. LOADED is broadcast only when
                    // mergeAndDelete actually merged, which also stamps a change so that the
                    // merged entries get saved.
                    if (intent.getBooleanExtra("com.ixlerel.dev14624.app1091379.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(file)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    }
                    else if (file.equals(currentFile)) {
                        // Loading completed.
                        switchCache(file, true);
                        if (file.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFile = "";
                    }
                }
            }
            else if ("com.ixlerel.dev14624.app1091379.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FILENAME");
                // Matched against loadingFile, so a cancel for a load that has been replaced or
                // has finished is ignored.
                if (file != null && file.equals(loadingFile)) {
                    // Cancelled loading, clean up.
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.ixlerel.dev14624.app1091379.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String file = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev14624.app1091379.extra.MERGE_AND_DELETE", false);
                // A missing preload file is recorded so that preload skips it next time. A missing
                // file for the load in progress produces the no-argument error instead.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);
                }
                else if (file != null && file.equals(loadingFile)) {
                    // Not cached, no cache file. Broadcast error.
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.ixlerel.dev14624.app1091379.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev14624.app1091379.extra.MERGE_AND_DELETE", false);
                // Preload errors are dropped. Only an error for the load in progress is broadcast.
                if (! mergeAndDelete && file != null && file.equals(loadingFile)) {
                    // Error loading cache file. Broadcast error.
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Every result is matched against savingFile. SAVED records the request timestamp. Each of the
     * three outcomes clears savingFile and then starts any pending load, so a load of pendingFile
     * begins only when no save is running.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev14624.app1091379.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // A missing TIMESTAMP reads as 0, and then any change stamped after that
                    // counts as unsaved.
                    lastSaveTime = intent.getLongExtra("com.ixlerel.dev14624.app1091379.extra.TIMESTAMP", 0);
                    // Broadcast that the cache was saved.
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ixlerel.dev14624.app1091379.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.ixlerel.dev14624.app1091379.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Cancelled saver, clean up.
                    broadcastCancelled(file);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.ixlerel.dev14624.app1091379.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Error saving cache file. Broadcast error.
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Returns false when there is no cache, the key is empty, the network is down, or the key is
     * not in the cache. Otherwise it returns true, even when the path is empty or the delete is
     * still pending.
     */
    public final boolean delete(final String key) {
        if (cache == null || key == null || key.length() <= 0 || ! NetworkUtil.isConnected() || ! cache.contains(key)) {
            return false;
        }
        final String path = cache.getPath(key);
        if (path != null && path.length() > 0) {
            File f = new File(path);
            if (f.exists()) {
                // The entry is marked not downloaded and READY only after the file is actually
                // deleted, in the map that held it. A failed delete leaves the entry as it was.
                final AudioCacheMap map = cache;
                FileDeleter task = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public final void onDeleteResult(boolean result) {
                        if (result) {
                            map.setDownloaded(key, false);
                            map.setStatus(key, CacheItem.Status.READY);
                            broadcastDeleted(key, path);
                        }
                        else {
                            broadcastError(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });

                task.execute(path);
            }
            else {
                // The file is already gone, so the entry is reset at once without a delete task or
                // a broadcast.
                cache.setDownloaded(key, false);
                cache.setStatus(key, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * True only for uris between a download request or DOWNLOADING event and the result that
     * removes them.
     */
    final boolean isDownloading(String key) {
        return downloading != null && key != null && downloading.contains(key);
    }

    /**
     * Each downloader broadcast carries the cache file its download was started for. sameFile is
     * true when that file is currentFile. Events for the current file, or for uris with an entry
     * in the active map, update that map, and a DOWNLOADED for another file is also passed to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String intentFile = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.AUDIO_CACHE_FILENAME");
            // A null file name never matches. After setCurrent changes the file, events for
            // downloads started earlier are no longer treated as same-file.
            final boolean sameFile = intentFile != null && intentFile.equals(currentFile);

            if ("com.ixlerel.dev14624.app1091379.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // cache is not null-checked here. onDestroy unregisters this receiver before
                    // setting cache to null.
                    if (sameFile || cache.hasEntry(fromUri)) {
                        final String path = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.TO_PATH");

                        // Received status update. Update cache.
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                        // Also tracks downloads this service did not start itself, so their end
                        // still goes through removeDownloading.
                        addDownloading(fromUri);

                        broadcastDownloading(fromUri, path);
                    }
                }
            }

            if ("com.ixlerel.dev14624.app1091379.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFile || cache.hasEntry(fromUri)) {
                        final String path = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.TO_PATH");

                        // Downloaded file. Update cache.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // Another cache file's download autoplays when AudioCacheUpdater has recorded it.
                        if (sameFile && intent.getBooleanExtra("com.ixlerel.dev14624.app1091379.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev14624.app1091379.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Don't care.
                                }
                            }
                        }
                        // For the current file, finishDownload runs even when the uri is not
                        // tracked. Example: download() raises activeCount to 1, and a same-file
                        // DOWNLOADED brings it to 0, which saves and stops foreground.
                        boolean wasDownloading = sameFile || isDownloading(fromUri);
                        removeDownloading(fromUri);
                        broadcastDownloaded(fromUri, path);

                        if (wasDownloading) {
                            finishDownload();
                        }
                    }
                    // Runs whether or not the active map held the uri, so the download is recorded
                    // in the cache file it belongs to. sendSetDownloaded drops it when the file
                    // name, key or path is empty.
                    if (! sameFile) {
                        final String path = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.TO_PATH");
                        sendSetDownloaded(intentFile, fromUri, path, intent);
                    }
                }
            }
            else if ("com.ixlerel.dev14624.app1091379.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Received progress update. Do UI update.
                final String fromUri = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFile || cache.hasEntry(fromUri)) {
                        // The casts to int keep only the low 32 bits, so byte counts above
                        // Integer.MAX_VALUE do not scale the bar correctly. A missing extra reads
                        // as 0.
                        long progressBytes = intent.getLongExtra("com.ixlerel.dev14624.app1091379.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ixlerel.dev14624.app1091379.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.TO_PATH");
                        final String name = path != null ? fileName(path) : "";
                        // Reuses the same builder and the same id as startForeground, so this
                        // updates the foreground notification in place.
                        Notification note = notificationBuilder().setContentText(name).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
                }
            }
            else if ("com.ixlerel.dev14624.app1091379.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFile || cache.hasEntry(fromUri)) {
                        // Download was cancelled.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        broadcastCancelled(fromUri);

                        if (sameFile || isDownloading(fromUri)) {
                            removeDownloading(fromUri);

                            finishDownload();
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev14624.app1091379.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFile || cache.hasEntry(fromUri)) {
                        // Received status update. Do UI update.
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String intentErrorMessage = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader is passed on in the ERROR_MESSAGE
                        // extra, with the uri. Otherwise the no-argument error broadcast is sent.
                        if (intentErrorMessage != null && intentErrorMessage.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.ixlerel.dev14624.app1091379.extra.ERROR_MESSAGE", intentErrorMessage);
                            errorIntent.putExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }

                        // As with DOWNLOADED, a same-file error ends the download even when its
                        // uri is not tracked.
                        if (sameFile || isDownloading(fromUri)) {
                            removeDownloading(fromUri);

                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports that a download has started, with its uri and target path.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev14624.app1091379.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setDownloaded(String key, boolean flag) {
        if (cache != null) {
            cache.setDownloaded(key, flag);
        }
    }

    /**
     * Loads another cache file for merging into the active map, unless the file is the current one
     * or is recorded as not found. loadingFile is not set, so the results take the
     * MERGE_AND_DELETE paths. An empty key does nothing.
     */
    public final void preload(String key) {
        if (key.length() > 0) {
            boolean notFound = false;
            if (key.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + key, false);
                }
            }

            if (! notFound && !key.equals(currentFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev14624.app1091379.extra.FILENAME", key);
                intent.putExtra("com.ixlerel.dev14624.app1091379.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Copies every extra from the downloader broadcast, including AUTOPLAY and AUTOPLAY_INTENT,
     * then overrides the cache file name, KEY and PATH. The updater receiver reads those same
     * names from its SAVED broadcast.
     */
    void sendSetDownloaded(String datafile, String key, String path, Intent data) {
        if (datafile != null && ! datafile.isEmpty() && key != null && ! key.isEmpty() && path != null && ! path.isEmpty()) {
            // Mark the item downloaded in the cache file it belongs to.
            Intent setDownloaded = new Intent("com.ixlerel.dev14624.app1091379.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (data != null) {
                setDownloaded.putExtras(data.getExtras());
            }
            setDownloaded.putExtra("com.ixlerel.dev14624.app1091379.extra.AUDIO_CACHE_FILENAME", datafile);
            setDownloaded.putExtra("com.ixlerel.dev14624.app1091379.extra.KEY", key);
            setDownloaded.putExtra("com.ixlerel.dev14624.app1091379.extra.PATH", path);
            ContextCompat.startForegroundService(this, setDownloaded);
        }
    }


    /**
     * No overwrite and no autoplay intent.
     */
    public final boolean download(String key, boolean autoplay) {
        return download(key, false, autoplay, null);
    }

    /**
     * Returns true if the download is already running, if the file is already cached on disk, or
     * if a job was sent. It returns false when there is no cache, the key is empty, or the device
     * is offline. The job is tagged with currentFile so that its broadcasts can be routed back to
     * this map or to the updater.
     */
    public final boolean download(final String key, boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // Dispatch the download job through an Intent to FileDownloader.
        if (isDownloading(key)) {
            return true;
        }

        if (cache != null && key != null && key.length() > 0) {
            // Needs both a cache entry and an existing file. An entry whose file has vanished is
            // downloaded again.
            if (! overwrite && cache.contains(key)) {
                String filePath = cache.getPath(key);
                File f = new File(filePath);
                if (f.exists()) {
                    cache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, filePath);

                    return true;
                }
            }

            if (NetworkUtil.isConnected()) {
                // Update flags.
                cache.setStatus(key, CacheItem.Status.QUEUED);

                // Create cache dir.
                new File(cache.getDirectory()).mkdirs();

                String tmpPath = cache.getDownloadPath(key);
                cache.setTempPath(key, tmpPath);

                // Send intent to FileDownloader.
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI", key);
                intent.putExtra("com.ixlerel.dev14624.app1091379.extra.TO_PATH", cache.getPath(key));
                intent.putExtra("com.ixlerel.dev14624.app1091379.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixlerel.dev14624.app1091379.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.ixlerel.dev14624.app1091379.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.ixlerel.dev14624.app1091379.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.ixlerel.dev14624.app1091379.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.ixlerel.dev14624.app1091379.extra.OVERWRITE", overwrite);
                ArrayList<String> acceptableMimeTypes = new ArrayList<>();
                acceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.ixlerel.dev14624.app1091379.extra.UNACCEPTABLE_MIME_TYPES", acceptableMimeTypes);

                // Counted only for a download that is sent, so finishDownload matches each one.
                startForegroundNotification(notificationBuilder().setContentText("").build());
                startService(intent);

                // Once tracked, isDownloading makes further calls for this key return true at once
                // until a result removes it.
                addDownloading(key);

                return true;
            }
        }

        return false;
    }

    /**
     * Acts only on QUEUED or DOWNLOADING entries. The map and counters are updated later, when
     * FileDownloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String key) {
        // Cancel an active download.
        if (cache != null && key != null && key.length() > 0) {
            final CacheItem.Status status = cache.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent killIntent = new Intent("com.ixlerel.dev14624.app1091379.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                killIntent.putExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI", key);
                killIntent.putExtra("com.ixlerel.dev14624.app1091379.extra.TIMESTAMP", System.currentTimeMillis());
                killIntent.putExtra("com.ixlerel.dev14624.app1091379.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(killIntent);
            }
        }
    }

    /**
     * Selecting the same file does nothing. The first selection, while currentFile is empty,
     * merges the entries gathered so far into the new file's map. Later switches register and save
     * the old map first, then switch without merging. Example: "" then "a" gives switchCache("a",
     * true); "a" then "b" saves "a" and gives switchCache("b", false).
     */
    public final void setCurrent(String file) {
        if (file.length() > 0) {
            if (cache != null) {
                if (file.equals(currentFile)) {
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    putMap(currentFile, cache);
                    startSave(currentFile);
                }
                else {
                    switchCache(file, true);
                    return;
                }
            }

            switchCache(file, false);
        }
    }

    /**
     * Returns CacheItem.empty() once onDestroy has cleared cache.
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasEntry(String key) {
        if (cache != null) {
            return cache.hasEntry(key);
        }
        return false;
    }

    /**
     * Uses contains, the check that download and delete rely on. hasEntry is the check the
     * downloader receiver uses.
     */
    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    /**
     * The getters below return "" once onDestroy has cleared cache.
     */
    public final String getPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    public final String getFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";
    }

    public final String getDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }
}
