/*
 * Handles a metadata result for one audio item: it closes dialog 3, fills the activity's
 * track-info fields from the item's title and description and from the result's artist, album and
 * year, then refreshes the views and opens dialog 2.
 */
package com.dev.app.wadi3.safi;

final class Audio477209$17 implements MetadataTask.Listener {
    final Audio477209 activity;
    final AudioItem item;
    
    Audio477209$17(Audio477209 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo details) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoState();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if(details != null) {
            this.activity.trackInfoArtist = details.artist;
            this.activity.trackInfoAlbum = details.album;
            this.activity.trackInfoYear = details.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
    	this.activity.updateTrackInfoViews();
    	this.activity.showingTrackInfo = true;
       	this.activity.hideLoadingState();
        this.activity.showDialog(2);
    }
}
