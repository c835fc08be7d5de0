/*
 * Receives the results of a track-info download for one AudioItem on behalf of Audio477214: track
 * info goes to showTrackInfo together with that item, and HTML content is stored in lastHtml only
 * when the status is -3 or -1.
 */
package com.dev.app.wadi3.safi;

final class Audio477214_TrackInfoResultListener implements TrackInfoDownloader.DialogResultListener {
	private final Audio477214 outer;
	private final AudioItem item;

	Audio477214_TrackInfoResultListener(Audio477214 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public void onResult(final String htmlContent, final int status) {
		// Only the results with status -3 or -1 keep their content
		if (status != -3 && status != -1) {
			return;
		}
		outer.lastHtml = htmlContent;
	}
}
