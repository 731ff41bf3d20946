package com.ixlerel.dev14624.app1091379;

import android.widget.Toast;

final class Audioplayer_1609030714_3597670034$19 implements Runnable {
    final Audioplayer_1609030714_3597670034 outer;

    Audioplayer_1609030714_3597670034$19(Audioplayer_1609030714_3597670034 outer) {
        this.outer = outer;
    }

    /**
     * Only removes dialog 3 and shows a long toast. No info field or infoAvailable is touched.
     */
    @Override
    public void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
