/*
 * Shows the track-info dialog for an item with no metadata: it closes dialog 3, hides the loading
 * state, takes the title and description from the item and blanks the other fields.
 */
package com.dev.app.wadi3.safi;

final class Audio477209$18 implements Runnable {
    final Audio477209 activity;
    final AudioItem item;
    
    Audio477209$18(Audio477209 screen, AudioItem audioItem) {
        activity = screen;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        activity.hideLoadingState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
    	// The views are refreshed only after every field is set, just before dialog 2 opens.
    	activity.updateTrackInfoViews();
    	activity.showingTrackInfo = true;
       	activity.showDialog(2);
    }
}
