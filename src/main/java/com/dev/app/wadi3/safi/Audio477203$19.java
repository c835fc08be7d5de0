/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.dev.app.wadi3.safi;

import android.widget.Toast;

final class Audio477203$19 implements Runnable
{

	final Audio477203 $this;

	Audio477203$19(Audio477203 audio)
	{
		super();
		this.$this = audio;
	}

	@Override
	public final void run()
	{
		($this).removeDialog(3);
		Toast.makeText($this, R.string.unable_to_get_track_info, 1).show();
	}

}
