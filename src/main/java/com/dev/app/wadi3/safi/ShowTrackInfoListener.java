package com.dev.app.wadi3.safi;

/**
 * Receives the result of a track info lookup for an audio item and shows
 * the track info.
 */
final class ShowTrackInfoListener implements DialogResultListener {
    final Audio477217 audio;
    final AudioItem item;

    ShowTrackInfoListener(final Audio477217 theParentApplication, final AudioItem audioItem) {
        this.audio = theParentApplication;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onStatusChanged(final String html, final int newStatus) {
        // Only statuses -3 and -1 keep the page text in lastBadHtml. All other statuses are
        // ignored.
        switch (newStatus) {
        case -3:
        case -1:
            // Keep the page text for these two statuses
            audio.lastBadHtml = html;
            break;
        default:
            break;
        }
    }
}
