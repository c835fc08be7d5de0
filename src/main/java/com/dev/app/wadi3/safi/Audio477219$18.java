/*
 * Opens the owning Audio477219's track-info dialog 2 for one AudioItem using only its title and
 * description, with artist, album, year and Shoutcast cleared. This matches the null-details path
 * of the TrackDetailsCallback, except that the progress dialog is hidden before the fields are
 * set.
 */
package com.dev.app.wadi3.safi;

final class Audio477219$18 implements Runnable {
    final AudioItem val$item;
    final Audio477219 this$0;

    Audio477219$18(Audio477219 audio477219, AudioItem audioitem) {
        this.this$0 = audio477219;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearDetail();
        this$0.hideProgressDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showDetail();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
