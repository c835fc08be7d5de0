package com.dev.app.wadi3.safi;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
   private final Audio477206 audio;
   TrackInfoErrorRunnable(Audio477206 audio) {
      this.audio = audio;
   }
   
   // This shows a message and dismisses the 'retrieving track info' dialog
   // when an error occurs retrieving the track info.
   @Override
   public void run() {
      audio.removeDialog(3);
      // Audio477206 is passed as the Context, so it must be a Context subclass. The toast appears
      // after dialog 3 is removed.
      Toast.makeText(audio, 
         R.string.unable_to_get_track_info,
         Toast.LENGTH_LONG).show();
   }
}
