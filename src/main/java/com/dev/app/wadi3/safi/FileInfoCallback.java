/*
 * Called when a track-info lookup for an item finishes. It swaps dialog 3 for dialog 2 and fills
 * the owner's track-info fields from the result, or blanks them when the result is null, taking
 * the title and description from the item.
 */
package com.dev.app.wadi3.safi;

final class FileInfoCallback implements MetadataTask.Listener {
	final AudioItem item;
	final Audio477205 owner;

	FileInfoCallback(final Audio477205 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackDetails) {
		// Dialog 3 is removed before the fields are reset, so it is gone before dialog 2 is shown.
		this.owner.removeDialog(3);
		Audio477205.clearTrackInfoState(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		if (trackDetails != null) {
			this.owner.trackInfoArtist = trackDetails.artist;
			this.owner.trackInfoAlbum = trackDetails.album;
			this.owner.trackInfoYear = trackDetails.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio477205.updateTrackInfoViews(this.owner);
		this.owner.showingTrackInfo = true;
		Audio477205.hideLoadingState(this.owner);
		this.owner.showDialog(2);
	}
}
