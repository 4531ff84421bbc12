/*
 * Removes dialog 3 on the Audio457042 activity and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev686881.app884088;

import android.widget.Toast;

final class Audio457042TrackInfoFailedRunnable implements Runnable {
	final Audio457042 audio;
	Audio457042TrackInfoFailedRunnable(Audio457042 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
