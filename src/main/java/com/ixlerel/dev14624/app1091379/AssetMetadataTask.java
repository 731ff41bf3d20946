/*
 * Reads artist, album, genre and year from a bundled asset through MediaMetadataRetriever in
 * doInBackground, then hands the result, or null, to the listener in onPostExecute.
 */
package com.ixlerel.dev14624.app1091379;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the tags of a bundled asset, given its opened descriptor (which the task closes). */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, AudioMetadata> {
    private final AudioMetadataListener listener;

    AssetMetadataTask(AudioMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioMetadata doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any further arguments are ignored.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's bytes within the containing
            // file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return AudioMetadata.of(retriever);
        } catch (RuntimeException e) {
            // A file the retriever cannot read has no tags to show.
            return null;
        } finally {
            // Runs on success and on failure alike, so the retriever and the descriptor are freed
            // whether or not tags were found.
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioMetadata metadata) {
        // The listener gets null both for an unreadable file and for a file without any of the
        // four tags.
        listener.onMetadataLoaded(metadata);
    }
}
