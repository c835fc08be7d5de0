/*
 * Removes dialog 3 from the held Audio477217 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.dev.app.wadi3.safi;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final Audio477217 audio;

    ShowTrackInfoErrorRunnable(Audio477217 parentApplication) {
        this.audio = parentApplication;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
