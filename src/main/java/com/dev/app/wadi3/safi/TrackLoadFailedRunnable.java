/*
 * Fallback run when a track cannot be loaded: it shows dialog 2 with only the item's title and
 * description and empties all other track-info fields.
 */
package com.dev.app.wadi3.safi;

final class TrackLoadFailedRunnable implements Runnable {
	final AudioItem item;
	final Audio477205 owner;

	TrackLoadFailedRunnable(final Audio477205 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// State is cleared and the loading state is hidden before the fields are written, so the
		// view update shows only the values set here.
		Audio477205.clearTrackInfoState(this.owner);
		Audio477205.hideLoadingState(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio477205.updateTrackInfoViews(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
