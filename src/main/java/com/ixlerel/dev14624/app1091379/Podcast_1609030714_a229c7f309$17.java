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
        // The same info as a file without tags.
        new Podcast_1609030714_a229c7f309$16(outer, item).onMetadataLoaded(null);
    }
}
