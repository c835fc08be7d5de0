/*
 * Receives the result of a track-info lookup for one AudioItem. On success the TrackInfo is passed
 * to the owning Audio477219 for that item, and two specific error codes keep the returned string
 * in its lastBadHtml.
 */
package com.dev.app.wadi3.safi;

final class Audio477219$16 implements TrackInfoLookup.DialogResultListener {
    final AudioItem val$item;
    final Audio477219 this$0;

    Audio477219$16(Audio477219 audio477219, AudioItem audioitem) {
        this.this$0 = audio477219;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.setTrackInfo(val$item, trackinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // As ints these literals are -3 and -1; any other code leaves lastBadHtml unchanged.
        if (i == 0xfffffffd || i == 0xffffffff)
            this$0.lastBadHtml = s;
    }
}
