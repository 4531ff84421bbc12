/*
 * Removes dialog 3 of an Audio457128 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev686881.app884088;

import android.widget.Toast;

final class Audio457128TrackInfoFailedRunnable implements Runnable {
	final Audio457128 audio;

	Audio457128TrackInfoFailedRunnable(Audio457128 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
