/*
 * Forwards track info fetched for one item to the shared Audio477206 instance, and on error keeps
 * the returned HTML only for response codes -3 and -1.
 */
package com.dev.app.wadi3.safi;

// Receives the stream info and the response for a track item.
final class TrackInfoResultListener implements AudioInfoTask.ResultListener {
   private final AudioItem item;
   private final Audio477206 audio;
   TrackInfoResultListener(Audio477206 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }
   
   @Override
   public void onTrackInfo(TrackInfo info) {
      audio.showTrackInfo(item, info);
   }
   
   @Override
   public void onError(String html, int responseCode) {
      // Any other response code returns early, so lastHtml keeps its previous value.
      if (responseCode != -3
            && responseCode != -1)
         return;
      audio.lastHtml = html;
   }
}
