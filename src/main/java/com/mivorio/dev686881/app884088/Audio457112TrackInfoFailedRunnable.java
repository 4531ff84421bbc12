package com.mivorio.dev686881.app884088;

import android.widget.Toast;

final class Audio457112TrackInfoFailedRunnable implements Runnable {
	final Audio457112 this$0;

	Audio457112TrackInfoFailedRunnable(Audio457112 paramAudio457112) {
		this.this$0 = paramAudio457112;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast saying track info could not be read.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
