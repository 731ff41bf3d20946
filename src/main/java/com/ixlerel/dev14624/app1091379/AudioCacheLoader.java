/*
 * Loads one saved cache map from an app-private file on a worker thread. It registers the map with
 * AudioCacheService and reports the outcome as a local broadcast in CATEGORY_DEFAULT. Receivers
 * tell which file the result is about by the echoed FILENAME, and whether to merge by the echoed
 * MERGE_AND_DELETE flag, which this service does not act on itself.
 */
package com.ixlerel.dev14624.app1091379;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (extra FILENAME, app-private) into a new AudioCacheMap, registers it with
 * AudioCacheService.putMap under the file name, then broadcasts LOADED. A missing file gives
 * FILE_NOT_FOUND and any other failure ERROR. FILENAME and MERGE_AND_DELETE are echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FILENAME");
        String action;
        try {
            // The map is registered only when the whole read succeeds; a failed read leaves any
            // earlier registration untouched.
            AudioCacheService.putMap(file, AudioCacheMap.read(this, file));
            action = "com.ixlerel.dev14624.app1091379.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.ixlerel.dev14624.app1091379.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.ixlerel.dev14624.app1091379.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.ixlerel.dev14624.app1091379.extra.FILENAME", file);
        result.putExtra("com.ixlerel.dev14624.app1091379.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ixlerel.dev14624.app1091379.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
