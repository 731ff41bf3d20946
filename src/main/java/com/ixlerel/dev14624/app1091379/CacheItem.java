/*
 * Holds the state and file location of one cached download, and gives each download Status a
 * display label taken from string resources through a Context that the caller supplies.
 */
package com.ixlerel.dev14624.app1091379;

import android.content.Context;

/**
 * One entry of the download cache. Strings are never null, so the entry can be written with
 * DataOutputStream.writeUTF.
 */
public class CacheItem {

    /**
     * Each status keeps only a string resource id, and getLabel resolves it with the caller's
     * Context, so the label follows that context's current locale and resources.
     */
    public enum Status {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelId;

        Status(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    public boolean downloaded;
    public Status status = Status.NONE;
    /** Saved playback position in milliseconds, -1 when unknown. */
    public int progress = -1;
    /** Name of the downloaded file inside the cache directory. */
    public String fileName = "";
    /** Full path of the downloaded file. Empty means the cache directory and fileName. */
    public String path = "";
    public String tempPath = "";

    /**
     * Returns a new instance on every call, with status NONE, progress -1 and empty strings, so a
     * caller can fill it in without sharing it with anyone else.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
