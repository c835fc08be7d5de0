/*
 * After removing dialog 3, fills the activity's track fields from the item's title and path alone,
 * blanking artist, album, days and year, then shows dialog 2.
 */
package com.dev.app.wadi3.safi;

final class Audio477203$18 implements Runnable
{

	final Audio477203 $this;
	final AudioItem item;

	Audio477203$18(Audio477203 audio, AudioItem audioitem)
	{
		super();
		$this = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		($this).removeDialog(3);
		Audio477203.access$5300($this);
		Audio477203.access$5500($this);
		($this).title = item.title;
		($this).artist = "";
		($this).album = "";
		($this).days = "";
		($this).year = "";
		($this).path = item.path;
		Audio477203.access$5100($this);
		($this).availableInfo = true;
		($this).showDialog(2);
	}

}
