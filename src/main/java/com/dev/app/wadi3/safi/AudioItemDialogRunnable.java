/*
 * Shows dialog 2 for one AudioItem without looking up track info. It removes dialog 3, fills only
 * the title and description from the item, blanks the artist, album, year and shoutcast fields,
 * and sets showingTrackInfo.
 */
package com.dev.app.wadi3.safi;

final class AudioItemDialogRunnable implements Runnable {
    final Audio477211 outer;
    final AudioItem item;

    AudioItemDialogRunnable(Audio477211 param, AudioItem audioitem) {
        outer = param;
        item = audioitem;
        
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio477211.access$5300(outer);
        Audio477211.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio477211.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
