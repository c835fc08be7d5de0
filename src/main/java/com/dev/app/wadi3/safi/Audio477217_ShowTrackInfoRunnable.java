package com.dev.app.wadi3.safi;

/**
 * Runnable that shows the track info for the given audio item.
 * It removes the progress dialog before preparing and showing the track info dialog.
 * 
 */
final class Audio477217_ShowTrackInfoRunnable implements Runnable {

    final Audio477217 audio;
    final AudioItem item;

    Audio477217_ShowTrackInfoRunnable(final Audio477217 gui, final AudioItem audioItem) {
        this.audio = gui;
        this.item = audioItem;
    }

    /**
     * Prepares the track info views for the given track and shows the track info dialog
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are set, unlike in
        // TrackDetailsLoadedCallback. Only the title and description come from the item.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio477217.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
