/*
 * Fills Audio477214's info fields when track details for one item arrive: title and description
 * come from the item, while artist, album and year come from the details, or are empty strings
 * when details is null. The fields are applied to the dialog before auto-scrolling restarts, and
 * dialog 2 is shown last.
 */
package com.dev.app.wadi3.safi;

final class TrackDetailsListener implements TrackDetailsCallback {
	private final Audio477214 outer;
	private final AudioItem item;

	TrackDetailsListener(Audio477214 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onTrackDetails(final TrackDetails details) {
		outer.removeDialog(3);
	    outer.stopAutoScrollingInfo();
	    outer.infoTitle = item.title;
	    // A null details object is handled by clearing the three fields rather than leaving the
	    // previous track's values in place.
	    if (details != null) {
	    	outer.infoArtist = details.artist;
	    	outer.infoAlbum = details.album;
	    	outer.infoYear = details.year;
	    } else {
	    	outer.infoArtist = "";
	    	outer.infoAlbum = "";
	    	outer.infoYear = "";
	    }
	    outer.infoShoutcast = "";
	    outer.infoDescription = item.description;
	    outer.applyTrackInfoToDialog();
	    outer.showingTrackInfo = true;
	    outer.startAutoScrollingInfo();
	    outer.showDialog(2);
	}
}
