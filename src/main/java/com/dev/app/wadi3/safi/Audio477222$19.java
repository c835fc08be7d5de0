/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the player as context.
 */
package com.dev.app.wadi3.safi;

import android.widget.Toast;

final class Audio477222$19 implements Runnable {
    final Audio477222 player;

    Audio477222$19(final Audio477222 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
