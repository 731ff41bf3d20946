package com.ixlerel.dev14624.app1091379;

final class Audioplayer_1609030714_3597670034$17 implements AudioMetadataListener {
    final Audioplayer_1609030714_3597670034 outer;
    final AudioItem item;

    Audioplayer_1609030714_3597670034$17(Audioplayer_1609030714_3597670034 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(AudioMetadata audioMetadata) {
        // Removes dialog 3 first and shows dialog 2 only after infoAvailable is set.
        outer.removeDialog(3);
        Audioplayer_1609030714_3597670034.access$5300(
                outer);
        outer.infoTitle = item.title;
        if (audioMetadata != null) {
            outer.infoArtist = audioMetadata.artist;
            outer.infoAlbum = audioMetadata.album;
            outer.infoGenre = audioMetadata.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        // The comment is always cleared. Title and location always come from the item.
        outer.infoComment = "";
        outer.infoLocation = item.uri;
        Audioplayer_1609030714_3597670034.access$5100(
                outer);
        outer.infoAvailable = true;
        Audioplayer_1609030714_3597670034.access$5500(
                outer);
        outer.showDialog(2);
    }
}
