/*
 * Failure path for a track info request: removes dialog 3 from the activity and shows a long toast
 * saying the track info is unavailable.
 */
package com.mivorio.dev686881.app884088;

import android.widget.Toast;

final class Audio457155TrackInfoFailedRunnable implements Runnable {
   final Audio457155 audio;

   Audio457155TrackInfoFailedRunnable(Audio457155 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
