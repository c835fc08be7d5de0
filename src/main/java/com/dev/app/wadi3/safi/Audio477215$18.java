/*
 * Runnable that shows dialog 2 with only the stored item's title and description, clearing the
 * artist, album, year and shoutcast fields.
 */
package com.dev.app.wadi3.safi;

final class Audio477215$18 implements Runnable {

	final Audio477215 audio;
	final AudioItem item;

	Audio477215$18(Audio477215 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearPendingInfo();
		// Unlike the details callback, this hides the info dialog before the fields are refilled.
		audio.hideInfoDialog();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.prepareInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
