/*
 * Closes dialog 3 of Audio477214 and shows the unable_to_get_track_info string as a long toast,
 * with the activity as the toast's context.
 */
package com.dev.app.wadi3.safi;

final class UnableToGetTrackInfoRunnable implements Runnable {
	private final Audio477214 outer;

	UnableToGetTrackInfoRunnable(Audio477214 outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
    		android.widget.Toast.makeText(outer, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
