/*
 * Shows the track info of an item whose bundled asset could not be opened, going through the same
 * listener path as a tag fetch that found no tags.
 */
package com.ixlerel.dev14624.app1091379;

/** Posted when a bundled asset cannot be opened: shows the item's own info. */
final class Podcast_1609030714_a229c7f309_FileInfoFallback implements Runnable {
    final Podcast_1609030714_a229c7f309 outer;
    final AudioItem item;

    Podcast_1609030714_a229c7f309_FileInfoFallback(Podcast_1609030714_a229c7f309 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Runs the whole dialog swap of a finished fetch: dialog 3 is removed and dialog 2 shown with
     * empty artist, album and year.
     */
    @Override
    public void run() {
        // The same info as a file without tags.
        new Podcast_1609030714_a229c7f309_FileInfoListener(outer, item).onMetadataLoaded(null);
    }
}
