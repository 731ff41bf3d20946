/*
 * Persists a registered cache map to its app-private file on a worker thread while running as a
 * foreground service. Each start posts the shared sync notification in onStartCommand, and
 * onHandleIntent then writes the map and reports SAVED or ERROR as a local broadcast in
 * CATEGORY_DEFAULT.
 */
package com.ixlerel.dev14624.app1091379;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService.putMap under extra FILENAME to that
 * app-private file, then broadcasts SAVED, or ERROR when there is no such map or the write fails,
 * with the request's extras (FILENAME, TIMESTAMP).
 * Started with startForegroundService, so every start goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Foreground notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification notification(Context context) {
        // The builder uses the "audio_cache" channel, which must exist before the notification is
        // posted on devices that use channels.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_download_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start before the work is queued, because a service started with
        // startForegroundService has to call startForeground promptly.
        startForeground(R.id.audio_cache_save_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(file);
        // Starts as ERROR and changes to SAVED only after write returns, so a missing map and a
        // failed write report the same action.
        String action = "com.ixlerel.dev14624.app1091379.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.write(this, file);
                action = "com.ixlerel.dev14624.app1091379.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so callers can match the result through any value
        // they put in, such as TIMESTAMP.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
