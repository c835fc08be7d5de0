/*
 * Removes dialog 3 from the owner, then shows a long toast on it saying the track info could not
 * be read.
 */
package com.dev.app.wadi3.safi;

import android.widget.Toast;

final class MissingTrackInfoRunnable implements Runnable {
	final Audio477205 owner;

	MissingTrackInfoRunnable(final Audio477205 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
