/*
 * Reads the tags of the file at the first URL through MediaMetadataRetriever and gives the result,
 * or null when the file cannot be read, to the listener.
 */
package com.ixlerel.dev14624.app1091379;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of an audio file at a URL. */
final class RemoteMetadataTask extends MetadataTask<String, AudioMetadata> {
    private final AudioMetadataListener listener;

    RemoteMetadataTask(AudioMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioMetadata doInBackground(String... uris) {
        // A new retriever for every run, released in finally however the read ends.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form is the one that reads from a network URL.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return AudioMetadata.of(retriever);
        } catch (RuntimeException e) {
            // A file the retriever cannot read has no tags to show.
            return null;
        } finally {
            try {
                // release is declared to throw IOException here; a failure is only printed and
                // does not change the result returned.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioMetadata metadata) {
        // A null result is passed on as it is; the listener decides what an untagged file shows.
        listener.onMetadataLoaded(metadata);
    }
}
