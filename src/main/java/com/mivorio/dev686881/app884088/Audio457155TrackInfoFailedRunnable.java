package com.mivorio.dev686881.app884088;

import android.widget.Toast;

final class Audio457155TrackInfoFailedRunnable implements Runnable {
   final Audio457155 this$0;

   Audio457155TrackInfoFailedRunnable(Audio457155 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      // Only closes dialog 3 and shows a long toast; no track info dialog is opened.
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
