/*
 * Marks one download as finished in a cache file and writes that file back, running as a
 * foreground service like AudioCacheSaver and sharing its notification id. A map already
 * registered for the file is updated in place, so its in-memory state and the file agree.
 * Otherwise the file is read, or a new map is made when the file does not exist. The result goes
 * out as a local broadcast carrying the request's extras.
 */
package com.ixlerel.dev14624.app1091379;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED (the only one): records a finished download in a cache file that is not the current one. The
 * map of extra AUDIO_CACHE_FILENAME (the registered one, else the file's, else a new one) gets
 * extra KEY marked downloaded at extra PATH with status DOWNLOADED, and is written back. SAVED,
 * or ERROR, carries all extras of the request (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...).
 * Started with startForegroundService, so every start goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.KEY");
        String action = "com.ixlerel.dev14624.app1091379.AudioCacheUpdater.broadcast.ERROR";
        try {
            // The registered map is preferred, so a map that is already loaded is changed in
            // memory rather than being replaced by a stale copy from disk.
            AudioCacheMap map = AudioCacheService.getMap(file);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, file);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map. Any other read error reaches the outer
                    // catch, and the result is ERROR.
                    map = new AudioCacheMap(AudioCacheService.capacity(), null);
                }
            }
            // The path is set before the status, so the status listener, which a registered map
            // may have, sees an entry whose path and downloaded flag are already up to date.
            map.setPath(key, intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Writes the whole map, not just this entry, back to the same file.
            map.write(this, file);
            action = "com.ixlerel.dev14624.app1091379.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
