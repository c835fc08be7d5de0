/*
 * Fills the owning Audio477219's track-info fields from the looked-up TrackDetails for one
 * AudioItem, then opens dialog 2 to show them. Title and description always come from the item.
 * Artist, album and year fall back to empty strings when the details are null, and the Shoutcast
 * field is always cleared.
 */
package com.dev.app.wadi3.safi;

final class Audio477219$17 implements TrackDetailsCallback {
    final AudioItem val$item;
    final Audio477219 this$0;

    Audio477219$17(Audio477219 audio477219, AudioItem audioitem) {
        this.this$0 = audio477219;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails) {
        // Dialog 3 is removed and the detail view cleared before the fields are filled again.
        this$0.removeDialog(3);
        this$0.clearDetail();
        this$0.trackInfoTitle = val$item.title;
        if (trackdetails != null) {
            this$0.trackInfoArtist = trackdetails.artist;
            this$0.trackInfoAlbum = trackdetails.album;
            this$0.trackInfoYear = trackdetails.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showDetail();
        this$0.showingTrackInfo = true;
        this$0.hideProgressDialog();
        this$0.showDialog(2);
    }
}
