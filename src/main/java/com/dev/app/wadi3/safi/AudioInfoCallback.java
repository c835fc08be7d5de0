/*
 * Receives track info for one AudioItem and shows it in dialog 2 of the held Audio477211. It
 * removes dialog 3, takes the title and description from the item and the artist, album and year
 * from the TrackInfo, using empty strings when that is null, and always blanks the shoutcast
 * field. It then sets showingTrackInfo before showing the dialog.
 */
package com.dev.app.wadi3.safi;

final class AudioInfoCallback implements TrackInfoCallback {
    final Audio477211 outer;
    final AudioItem item;

    AudioInfoCallback(Audio477211 param, AudioItem audioitem) {
        outer = param;
        item = audioitem;
        
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio477211.access$5300(outer);
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio477211.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio477211.access$5500(outer);
        outer.showDialog(2);
    }
}
