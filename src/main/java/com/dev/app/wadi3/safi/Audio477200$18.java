/*
 * Removes dialog 3 and shows dialog 2 with only the AudioItem's title and description, blanking
 * artist, album, year and shoutcast. Unlike the TrackInfoCallback variant, refreshTrackInfo runs
 * here before the fields are assigned.
 */
package com.dev.app.wadi3.safi;

final class Audio477200$18 implements Runnable {
    final Audio477200 outer;
    final AudioItem val$ai;

    Audio477200$18(Audio477200 audio, AudioItem audioItem) {
        outer = audio;
        val$ai = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetProgress();
        outer.refreshTrackInfo();
        outer.trackInfoTitle = val$ai.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$ai.description;
        outer.prepareTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
