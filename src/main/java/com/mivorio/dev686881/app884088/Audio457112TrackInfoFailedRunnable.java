/*
 * Closes dialog 3 on the Audio457112 activity and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev686881.app884088;

import android.widget.Toast;

final class Audio457112TrackInfoFailedRunnable implements Runnable {
	final Audio457112 audio;

	Audio457112TrackInfoFailedRunnable(Audio457112 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
