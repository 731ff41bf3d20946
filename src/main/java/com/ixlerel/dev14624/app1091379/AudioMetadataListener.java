/*
 * Callback for metadata loading, used by AssetMetadataTask.
 */
package com.ixlerel.dev14624.app1091379;

/** Receives, on the main thread, the tags of an audio file; null when it has none. */
interface AudioMetadataListener {
    void onMetadataLoaded(AudioMetadata audioMetadata);
}
