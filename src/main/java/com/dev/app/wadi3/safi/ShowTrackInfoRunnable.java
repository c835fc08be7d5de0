package com.dev.app.wadi3.safi;

// This shows the track info with only the item's title and description;
// the artist, album and year are left empty.
final class ShowTrackInfoRunnable implements Runnable {
   private final Audio477206 audio;
   private final AudioItem item;
   ShowTrackInfoRunnable(Audio477206 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public void run() {
      // This shows what ShowTrackDetailsCallback shows for a null trackInfo. The difference is
      // that updateTrackInfoMenu runs before showingTrackInfo is set to true.
      audio.removeDialog(3);
      audio.clearTrackInfoFields();
      audio.updateTrackInfoMenu();
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.updateTrackInfoViews();
      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }

}
