package com.ixlerel.dev14624.app1091379;

/** Posted when a bundled asset cannot be opened: shows the item's own info. */
final class Podcast_1609030714_a229c7f309$17 implements Runnable {
    final Podcast_1609030714_a229c7f309 outer;
    final AudioItem item;

    Podcast_1609030714_a229c7f309$17(Podcast_1609030714_a229c7f309 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
