package com.mivorio.dev686881.app884088;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The playlist a manager last handed over (guarded by AudioService.class); the service picks it up. */
    private static Playlist pendingPlaylist;

    static synchronized void onPlaylistLoaded(Playlist playlist) {
        pendingPlaylist = playlist;
    }

    static synchronized void onPlaylistExpanded(Playlist playlist) {
        pendingPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
