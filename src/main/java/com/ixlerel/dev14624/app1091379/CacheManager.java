/*
 * Looks up an episode's cache status and saved playback position by its key, one lookup for each
 * list row.
 */
package com.ixlerel.dev14624.app1091379;

/**
 * Read access to the download cache, as the episode list needs it for each row.
 */
public interface CacheManager {
    CacheItem.Status getStatus(String key);

    /**
     * Saved playback position in milliseconds, or -1 when none is known.
     */
    int getProgress(String key);
}
