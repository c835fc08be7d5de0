/*
 * Passes track info for one AudioItem to the outer Audio477201's showTrackInfo; errors with code
 * -3 or -1 store their text in lastBadHtml, and other errors are ignored.
 */
package com.dev.app.wadi3.safi;

final class Audio477201$16 implements AudioInfoTask.ResultListener {
    final Audio477201 outer;
    final AudioItem val$ai;

    Audio477201$16(Audio477201 audio, AudioItem audioItem) {
        outer = audio;
        val$ai = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo streamInfo) {
        outer.showTrackInfo(val$ai, streamInfo);
    }

    @Override
    public final void onError(String str, int i) {
        if (i == -3 || i == -1) {
            outer.lastBadHtml = str;
        }
    }
}
