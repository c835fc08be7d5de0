package com.dev.app.wadi3.safi;

// This shows the track info (title, description, ...) together with the
// artist, album and year from the received track info, if any.
final class ShowTrackDetailsCallback implements TrackInfoCallback {
   private final AudioItem item;
   private final Audio477206 audio;
   ShowTrackDetailsCallback(Audio477206 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public void onTrackInfo(TrackInfo trackInfo) {
      audio.removeDialog(3);
      audio.clearTrackInfoFields();
      audio.trackInfoTitle = item.title;
      // A null trackInfo still shows the dialog, with artist, album and year blanked so earlier
      // values are not shown.
      if (trackInfo != null) {
         audio.trackInfoArtist = trackInfo.artist;
         audio.trackInfoAlbum = trackInfo.album;
         audio.trackInfoYear = trackInfo.year;
      } else {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.updateTrackInfoViews();
      audio.showingTrackInfo = true;
      audio.updateTrackInfoMenu();
      // All fields are set and the views updated before showDialog(2), so the dialog opens with
      // current values.
      audio.showDialog(2);
   }

}
