package com.ixlerel.dev14624.app1091379;

final class Audioplayer_1609030714_3597670034$16 implements ShoutcastMetadataTask.Listener {
    final Audioplayer_1609030714_3597670034 outer;
    final AudioItem item;

    Audioplayer_1609030714_3597670034$16(Audioplayer_1609030714_3597670034 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Passes the fetched info to outer together with the item captured at construction.
     */
    @Override
    public void onFetched(ShoutcastMetadata htmlInfoFetcher) {
        Audioplayer_1609030714_3597670034.access$3300(
                outer,
                item,
                htmlInfoFetcher);
    }

    @Override
    public void onFetchError(String fetchUrl, int networkResponseCode) {
        // Remember the URL for these two error codes
        if (networkResponseCode == -3
                || networkResponseCode == -1) {
            // Any other code leaves the URL recorded earlier unchanged.
            outer.lastFetchUrl = fetchUrl;
        }
    }
}
