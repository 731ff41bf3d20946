/*
 * Holds the four tags read from a media file and builds them from a MediaMetadataRetriever that
 * already has its data source set.
 */
package com.ixlerel.dev14624.app1091379;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file; a tag the file lacks is null. */
final class AudioMetadata {
    final String artist;
    final String album;
    final String genre;
    final String year;

    private AudioMetadata(String artist, String album, String genre, String year) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }

    /** The tags of the retriever's data source, or null when it has none of them. */
    static AudioMetadata of(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A file with none of the four tags yields null rather than an object of nulls, so callers
        // check only for null.
        if (artist == null && album == null && genre == null && year == null) {
            return null;
        }
        return new AudioMetadata(artist, album, genre, year);
    }
}
