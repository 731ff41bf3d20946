/*
 * Ends the track-info wait for an item that cannot be found: dialog 3 is removed and a long toast
 * says that no info could be had.
 */
package com.ixlerel.dev14624.app1091379;

import android.widget.Toast;

/** Posted when dialog 3 has no item to get the info of. */
final class Podcast_1609030714_a229c7f309_TrackInfoUnavailable implements Runnable {
    final Podcast_1609030714_a229c7f309 outer;

    Podcast_1609030714_a229c7f309_TrackInfoUnavailable(Podcast_1609030714_a229c7f309 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
