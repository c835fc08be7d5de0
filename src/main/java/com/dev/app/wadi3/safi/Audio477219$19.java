package com.dev.app.wadi3.safi;

import android.widget.Toast;

/**
 * Removes dialog 3 from the owning Audio477219 and shows the unable_to_get_track_info string as a
 * toast.
 */
final class Audio477219$19 implements Runnable {
    final Audio477219 this$0;

    Audio477219$19(Audio477219 audio477219) {
        this.this$0 = audio477219;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
