package com.ixlerel.dev14624.app1091379;

final class Audioplayer_1609030714_3597670034$18 implements Runnable {
    final Audioplayer_1609030714_3597670034 outer;
    final AudioItem item;

    Audioplayer_1609030714_3597670034$18(Audioplayer_1609030714_3597670034 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Fills the same fields as the listener given no metadata: artist, album, genre and comment
     * blank, title and location from the item. Here access$5500 is called before the fields are
     * set.
     */
    @Override
    public void run() {
        outer.removeDialog(3);
        Audioplayer_1609030714_3597670034.access$5300(
                outer);
        Audioplayer_1609030714_3597670034.access$5500(
                outer);

        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoLocation = item.uri;
        Audioplayer_1609030714_3597670034.access$5100(
                outer);
        outer.infoAvailable = true;
        outer.showDialog(2);
    }
}
