package com.dev.app.wadi3.safi;

/**
 * Fills the activity's track information from the fetched details, which may be null,
 * and shows the information dialog.
 */
final class Audio477203$17 implements TrackDetailsCallback
{

	final Audio477203 $this;
	final AudioItem item;


	Audio477203$17(Audio477203 audio, AudioItem audioitem)
	{
		super();
		this.$this = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackdetails)
	{
		($this).removeDialog(3);
		Audio477203.access$5300($this);
		($this).title = item.title;
		// Missing details leave empty strings, so these fields are never null.
		if(trackdetails != null)
		{
			($this).artist = trackdetails.artist;
			($this).album = trackdetails.album;
			($this).days = trackdetails.days;
		} else
		{
			($this).artist = "";
			($this).album = "";
			($this).days = "";
		}
		($this).year = "";
		($this).path = item.path;
		Audio477203.access$5100($this);
		($this).availableInfo = true;
		Audio477203.access$5500($this);
		($this).showDialog(2);
	}

}
