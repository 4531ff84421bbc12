/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev686881.app884088;

import android.widget.Toast;

final class Audio457136TrackInfoFailedRunnable implements Runnable {
    final Audio457136 audio;

    Audio457136TrackInfoFailedRunnable(Audio457136 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
