/*
 * Plays a handed-over playlist, matching each start command on its action and driving one
 * MediaPlayer at a time. play releases any earlier player, sets the data source and prepares
 * asynchronously, and onPrepared starts playback. setState copies the state into the playlist,
 * broadcasts it, and runs a position ticker once a second only while Playing. A playlist arrives
 * through setPlaylist, or, when a play command names an id the service does not hold, by sending
 * the manager's load PendingIntent and waiting for its PLAYLIST_LOADED broadcast. Completion
 * follows the repeat mode, and errors stop playback with an ERROR broadcast.
 */
package com.mivorio.dev686881.app884088;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the handed-over playlist with MediaPlayer: an asset from the playlist's folder, any other
 * track from its downloaded copy, else from its URL. State, position, title, track changes and
 * errors go out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Position and duration can be read only in Playing or Paused, because only then does a
     * prepared player exist.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String P = "com.mivorio.dev686881.app884088.";

    /** The playlist a manager last handed over (guarded by AudioService.class); the service picks it up. */
    private static Playlist pendingPlaylist;

    /**
     * Both hand-over methods write the same slot under the class lock, which is the lock
     * loadedReceiver takes when it reads the slot.
     */
    static synchronized void onPlaylistLoaded(Playlist playlist) {
        pendingPlaylist = playlist;
    }

    static synchronized void onPlaylistExpanded(Playlist playlist) {
        pendingPlaylist = playlist;
    }

    /** Asset tracks live under the playlist's folder when one is set. */
    static String assetPath(String folder, String url) {
        // With folder "rock" and url "a.mp3" this gives "rock/a.mp3". A null or empty folder
        // leaves the url as it is.
        return folder != null && !"".equals(folder) ? folder + "/" + url : url;
    }

    /** The track a hand-over starts when play-on-load is on. */
    public int startIndex;
    private boolean playOnLoad;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /** Download-then-play: the playlist id awaited from a manager, and the track to play in it. */
    private String awaitedId;
    private int awaitedIndex;
    private final Handler handler = new Handler();
    /**
     * setState removes this ticker before every change and starts it, with an immediate first
     * tick, only for Playing, so at most one chain of reposts runs.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            broadcast(event("POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", getPosition()));
            handler.postDelayed(this, 1000L);
        }
    };
    private final BroadcastReceiver loadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist loaded;
            synchronized (AudioService.class) {
                loaded = pendingPlaylist;
            }
            // Broadcasts for other playlist ids are ignored. The receiver unregisters itself and
            // clears awaitedId before playing, so a later PLAYLIST_LOADED cannot restart playback.
            if (loaded != null && loaded.id != null && loaded.id.equals(awaitedId)) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                awaitedId = null;
                playlist = loaded;
                play(awaitedIndex);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that holds this service weakly.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(P + "extra.TRACK_INDEX", 0);
            String id = intent.getStringExtra(P + "extra.PLAYLIST_ID");
            PendingIntent load = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
            // A playlist other than the one held starts the load-and-wait path. Paused on the same
            // track resumes: paused on track 2, PLAY with index 2 continues from the pause point,
            // but index 3 plays track 3 from the start. An invalid index falls back to 0.
            if (id != null && load != null && (playlist == null || !id.equals(playlist.id))) {
                awaitPlaylist(id, index, intent.getStringExtra(P + "extra.PLAYLIST_MANAGER_PREFIX"), load);
            } else if (state == PlaybackState.Paused && playlist != null
                    && AudioItem.areSameTrack(currentItem, playlist.getItem(index))) {
                resume();
            } else {
                play(playlist != null && playlist.isValidIndex(index) ? index : 0);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
            stopSelf(startId);
        } else if (getPrevAction().equals(action)) {
            // The playlist picks the previous index itself, and that index is then played.
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            next();
        } else if ((P + "audio.action.PAUSE_IF_PLAYING").equals(action)) {
            // The PAUSED broadcast carries the paused item, which is what InterstitialHelperBase's
            // paused receiver stores. While Stopped the service ends itself; Preparing and Paused
            // are left alone.
            if (state == PlaybackState.Playing) {
                pause();
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                        new Intent(P + "broadcast.PAUSED").putExtra(P + "extra.AUDIO_ITEM", currentItem));
            } else if (state == PlaybackState.Stopped) {
                stopSelf(startId);
            }
        } else if ((P + "audio.action.PLAY_IF_PAUSED").equals(action)) {
            // Resumes only when the paused track is the item named in the intent.
            if (state == PlaybackState.Paused
                    && AudioItem.areSameTrack(currentItem, intent.getParcelableExtra(P + "extra.AUDIO_ITEM"))) {
                resume();
            }
        }
        // The system will not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stopping the ticker and unregistering the receiver here keeps them from posting or
        // playing on a destroyed service.
        release();
        handler.removeCallbacks(positionTicker);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loadedReceiver);
        super.onDestroy();
    }

    String getPlayAction() {
        return P + "audio.action.PLAY";
    }

    String getPauseAction() {
        return P + "audio.action.PAUSE";
    }

    String getStopAction() {
        return P + "audio.action.STOP";
    }

    String getPrevAction() {
        return P + "audio.action.PREVIOUS";
    }

    String getNextAction() {
        return P + "audio.action.NEXT";
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playOnLoad) {
            play(startIndex);
        }
    }

    void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
    }

    int getPosition() {
        // Preparing gives -1 as well, since the player is not prepared yet.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    boolean isStreaming() {
        // True for any non-asset track, LIVE included, that has no downloaded copy. cachedPath
        // dereferences currentItem, so it is reached only when currentItem is set.
        return currentItem != null && !currentItem.isAsset() && cachedPath() == null;
    }

    /** The downloaded copy of the current track in the screens' download cache, if there is one. */
    private String cachedPath() {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        return (cache != null && cache.isCached(currentItem.url)) ? cache.getPath(currentItem.url) : null;
    }

    boolean hasTrack() {
        return currentItem != null;
    }

    /** Empty when no track is loaded; the screens show their "no track" text for it. */
    String getNowPlayingTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    void seekTo(int ms) {
        if (isPlaying() || isPaused()) {
            player.seekTo(ms);
        }
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** The modes the screens keep in their shared preferences. */
    Playlist.ShuffleMode getDefaultShuffleMode() {
        // valueOf throws IllegalArgumentException if the stored name is not a constant of the
        // enum.
        return Playlist.ShuffleMode.valueOf(prefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.valueOf(prefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(P + "AudioActivity", MODE_PRIVATE);
    }

    private void play(int index) {
        // With no playlist or an invalid index nothing changes, and any current player keeps
        // playing.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Releasing first keeps only one MediaPlayer alive; all three listeners point back to this
        // service.
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        broadcast(event("TRACK_CHANGED"));
        broadcast(event("NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", getNowPlayingTitle()));
        try {
            if (currentItem.isAsset()) {
                // The descriptor is closed once setDataSource has taken it.
                AssetFileDescriptor fd = getAssets().openFd(assetPath(playlist.folder, currentItem.url));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // A downloaded copy is preferred over streaming from the URL.
                player.setDataSource(cachedPath() != null ? cachedPath() : currentItem.url);
            }
            player.prepareAsync();
        } catch (IOException e) {
            // An IOException from opening the asset or setting the source ends in fail().
            fail();
        }
    }

    /** After the last track a repeat-off list stops. */
    private void next() {
        if (playlist != null) {
            // A negative index after advancing means a repeat-off list ran out, so playback stops.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            if (playlist.getCurrentIndex() < 0) {
                stop();
            } else {
                play(playlist.getCurrentIndex());
            }
        }
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Reached only from Paused checks, so player is non-null here.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        release();
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcast(event("NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", ""));
    }

    private void fail() {
        // The message is built before stop(), because stop() clears currentItem and the title
        // would then be empty.
        String message = getString(R.string.audio_service_unable_to_play, getNowPlayingTitle());
        stop();
        broadcast(event("ERROR").putExtra(P + "extra.ERROR_MESSAGE", message));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        // The state is copied into the playlist so that it travels with the playlist object.
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        handler.removeCallbacks(positionTicker);
        broadcast(event("STATE_CHANGED").putExtra(P + "extra.STATE", newState.name()));
        if (newState == PlaybackState.Playing) {
            positionTicker.run();
        }
    }

    private void awaitPlaylist(String id, int index, String managerPrefix, PendingIntent load) {
        awaitedId = id;
        awaitedIndex = index;
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // Unregistering first keeps the receiver from being registered twice when several loads
        // are requested.
        manager.unregisterReceiver(loadedReceiver);
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        manager.registerReceiver(loadedReceiver, filter);
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    private static Intent event(String name) {
        return new Intent(P + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** ONE_TRACK plays the track again; otherwise the list moves on. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // ONE_TRACK restarts the same prepared player without a state change, so the ticker
            // keeps running.
            mp.start();
        } else {
            next();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }
}
