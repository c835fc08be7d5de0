package com.dev.app.wadi3.safi;

/**
 * Receives the results of the track info dialog for an audio item.
 */
final class Audio477203$16 implements TrackInfoDialog.DialogResultListener
{

	/**
	 * Results always apply to the item captured here, even if the activity moves on to another
	 * one.
	 */
	final Audio477203 $this;
	final AudioItem item;

	Audio477203$16(Audio477203 audio, AudioItem audioitem)
	{
		super();
		$this = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		Audio477203.access$3300($this, item, trackinfo);
	}

	@Override
	public final void onDialogResult(String value, int button)
	{
		// only the neutral (-3) and positive (-1) dialog buttons keep the value
		if(button != -3 && button != -1)
			return;
		// Kept on the activity so the value outlives this listener.
		$this.dialogInput = value;
	}

}
