/*
 * Passes a stream status fetch's result to the podcast activity, and remembers the URL of a stream
 * whose host gave no usable answer.
 */
package com.ixlerel.dev14624.app1091379;

/** Listener of the live stream's status fetch started by the podcast list's dialog 3. */
final class Podcast_1609030714_a229c7f309_StreamInfoListener implements ShoutcastMetadataTask.Listener {
    final Podcast_1609030714_a229c7f309 outer;
    final AudioItem item;

    Podcast_1609030714_a229c7f309_StreamInfoListener(Podcast_1609030714_a229c7f309 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onFetched(ShoutcastMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    /**
     * A stream with no answer or no status page is not asked again. onFetched(empty) follows and
     * shows the item's own info.
     */
    @Override
    public void onFetchError(String fetchUrl, int networkResponseCode) {
        // -1 is a host that did not answer and -3 a status other than 200; -2, a page that does
        // not parse, is not remembered.
        if (networkResponseCode == -3 || networkResponseCode == -1) {
            // Only the latest such URL is kept; an earlier one is overwritten.
            outer.lastBadHtml = fetchUrl;
        }
    }
}
