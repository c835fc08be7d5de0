/*
 * Fills the outer Audio477200's track-info fields for one AudioItem, then removes dialog 3 and
 * shows dialog 2. Title and description always come from the item. Artist, album and year come
 * from the TrackInfo, or become empty strings when it is null. The shoutcast field is always
 * cleared, and prepareTrackInfo runs only after every field is set.
 */
package com.dev.app.wadi3.safi;

final class Audio477200$17 implements TrackInfoCallback {
    final Audio477200 outer;
    final AudioItem val$ai;

    Audio477200$17(Audio477200 audio, AudioItem audioItem) {
        outer = audio;
        val$ai = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.resetProgress();
        outer.trackInfoTitle = val$ai.title;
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
        outer.trackInfoDescription = val$ai.description;
        outer.prepareTrackInfo();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfo();
        outer.showDialog(2);
    }
}
