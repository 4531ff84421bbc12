package com.mivorio.dev686881.app884088;

import android.content.Context;

/** Player settings; streaming is the only player there is. */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
