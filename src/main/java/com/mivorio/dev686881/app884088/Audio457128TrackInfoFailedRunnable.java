package com.mivorio.dev686881.app884088;

import android.widget.Toast;

final class Audio457128TrackInfoFailedRunnable implements Runnable {
	final Audio457128 this$0;

	Audio457128TrackInfoFailedRunnable(Audio457128 paramAudio457128) {
		this.this$0 = paramAudio457128;
	}

	@Override
	public final void run() {
		// Only dismisses dialog 3 and shows a toast; track fields stay as they were.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
