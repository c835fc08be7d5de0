package com.dev.app.wadi3.safi;

final class Audio477209$16 implements AudioInfoTask.ResultListener {
    final Audio477209 activity;
    final AudioItem item;
    
    /**
     * The item is held so the result is applied to the item it was requested for.
     */
    Audio477209$16(Audio477209 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {    
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int error) {
        // Only error codes -3 and -1 keep the text in lastBadUrl. All other codes are ignored.
        switch(error) {
            case -3:
            case -1: {
                this.activity.lastBadUrl = url;
                break;
            }
        }
    }
}
