/*
 * Takes track details for the stored item, copies them into the info fields of Audio477215 and
 * swaps dialog 3 for dialog 2.
 */
package com.dev.app.wadi3.safi;

final class Audio477215$17 implements TrackDetailsCallback {

	final Audio477215 audio;
	final AudioItem item;

	Audio477215$17(Audio477215 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackDetails)
	{
		audio.removeDialog(3);
		audio.clearPendingInfo();
		audio.infoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings
		// so values from an earlier item are not reused.
		if(trackDetails != null) {
			audio.infoArtist = trackDetails.artist;
			audio.infoAlbum = trackDetails.album;
			audio.infoYear = trackDetails.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.prepareInfoDialog();
		audio.showingTrackInfo = true;
		audio.hideInfoDialog();
		audio.showDialog(2);
	}
}
