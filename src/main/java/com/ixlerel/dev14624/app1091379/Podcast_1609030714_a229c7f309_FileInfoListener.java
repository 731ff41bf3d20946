/*
 * Copies an AudioItem's title and description, plus artist, album and year when tags were read,
 * into the podcast activity's track-info fields, then swaps the waiting dialog for the info
 * dialog.
 */
package com.ixlerel.dev14624.app1091379;

/** Listener of the asset or remote file tags fetch started by the podcast list's dialog 3. */
final class Podcast_1609030714_a229c7f309_FileInfoListener implements AudioMetadataListener {
    final Podcast_1609030714_a229c7f309 outer;
    final AudioItem item;

    Podcast_1609030714_a229c7f309_FileInfoListener(Podcast_1609030714_a229c7f309 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(AudioMetadata audioMetadata) {
        // The waiting dialog 3 is removed before dialog 2 is shown from the fields set below.
        outer.removeDialog(3);
        // Clears the fetch's bookkeeping on the activity before the result is shown.
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        if (audioMetadata != null) {
            outer.trackInfoArtist = audioMetadata.artist;
            outer.trackInfoAlbum = audioMetadata.album;
            outer.trackInfoYear = audioMetadata.year;
        } else {
            // An untagged file shows empty strings, not null.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // A file has no stream status, so the SHOUTcast field is blank.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The info always opens scrolled to the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
