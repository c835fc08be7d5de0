/*
 * Runnable that removes dialog 3 and shows a long toast saying track info is unavailable.
 */
package com.dev.app.wadi3.safi;

import android.widget.Toast;

final class Audio477215$19 implements Runnable {

	final Audio477215 audio;

	Audio477215$19(Audio477215 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
