/*
 * Removes dialog 3 from the held Audio477211 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.dev.app.wadi3.safi;

import android.widget.Toast;

final class Audio477211_TrackInfoErrorRunnable implements Runnable {
    final Audio477211 outer;

    Audio477211_TrackInfoErrorRunnable(Audio477211 param) {
        outer = param;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
