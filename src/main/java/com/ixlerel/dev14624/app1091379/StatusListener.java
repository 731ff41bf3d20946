/*
 * Callback for cache entries: key names the entry that changed and status is its new state.
 */
package com.ixlerel.dev14624.app1091379;

/**
 * Told of every status change of an entry of an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
