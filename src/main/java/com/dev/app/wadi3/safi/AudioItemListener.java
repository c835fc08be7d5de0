/*
 * Passes an AudioInfoTask result for one AudioItem to the held Audio477211 through access$3300.
 * Error codes -3 and -1 store the path in lastBadHtml; any other code is ignored.
 */
package com.dev.app.wadi3.safi;

final class AudioItemListener implements AudioInfoTask.ResultListener {
    final Audio477211 outer;
    final AudioItem item;

    AudioItemListener(Audio477211 param, AudioItem audioitem) {
        outer = param;
        item = audioitem;
        
    }

    @Override
    public final void onError(String path, int errorCode) {
    	if (errorCode == -3)
    		outer.lastBadHtml = path;
    	if (errorCode == -1)
    		outer.lastBadHtml = path;
    }

    @Override
    public final void onTrackInfo(TrackInfo streamInfo) {
        Audio477211.access$3300(outer, item, streamInfo);
    }
}
