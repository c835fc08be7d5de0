/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.dev.app.wadi3.safi;

import android.widget.Toast;

final class Audio477209$19 implements Runnable {
    final Audio477209 activity;
    
    Audio477209$19(Audio477209 screen) {
        activity = screen;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
