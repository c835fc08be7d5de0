/*
 * Passes a track-info result for an item to the owner's showTrackInfo and records the URL when the
 * lookup fails.
 */
package com.dev.app.wadi3.safi;

final class StreamInfoCallback implements AudioInfoTask.ResultListener {
	final AudioItem item;
	final Audio477205 owner;

	StreamInfoCallback(final Audio477205 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		Audio477205.showTrackInfo(this.owner, this.item, trackInfo);
	}

	@Override
	public final void onError(final String url, final int error) {
		// Code -3 falls through into -1, so both store the URL; any other code is ignored.
		switch (error) {
		case -3: {
			this.owner.lastBadUrl = url;
		}
		case -1: {
			this.owner.lastBadUrl = url;
		}
		}
	}
}
