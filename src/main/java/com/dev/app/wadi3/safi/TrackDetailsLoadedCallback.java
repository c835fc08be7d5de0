/*
 * Takes the track details for one audio item and copies the item's title and description, plus any
 * artist, album and year, into the held Audio477217. It then refreshes the track info views and
 * shows dialog 2.
 */
package com.dev.app.wadi3.safi;

final class TrackDetailsLoadedCallback implements TrackDetailsCallback {
    
    final Audio477217 audio;
    final AudioItem item;

    TrackDetailsLoadedCallback(Audio477217 parentApplication,
            AudioItem audioItem) {
        this.audio = parentApplication;
        this.item = audioItem;
    }

    @Override
    public final void onTrackDetails(final TrackDetails trackDetails) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog. Artist, album and year are set to empty strings
        // instead of being left unset.
        if (trackDetails != null) {
            audio.trackInfoArtist = trackDetails.artist;
            audio.trackInfoAlbum = trackDetails.album;
            audio.trackInfoYear = trackDetails.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio477217.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
