/*
 * Removes dialog 3 and shows a long toast (duration 1) saying track info could not be fetched.
 */
package com.dev.app.wadi3.safi;

import android.widget.Toast;

final class Audio477201$19 implements Runnable {
    final Audio477201 outer;

    Audio477201$19(Audio477201 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
