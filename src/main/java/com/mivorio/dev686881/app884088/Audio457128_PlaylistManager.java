/*
 * A background service that loads, expands and saves one playlist on request, and reports each
 * outcome as a local broadcast. onHandleIntent runs on the IntentService worker thread and
 * dispatches LOAD, EXPAND and SAVE. LOAD reads a file through a PlaylistLoader. EXPAND rebuilds
 * the loaded playlist with a PlaylistBuilder, adding tracks from string-array resources, and can
 * optionally save the result. SAVE writes the loaded playlist back to a file. The current playlist
 * is kept in a static field, so EXPAND and SAVE act on whatever an earlier LOAD, EXPAND or
 * setLoadedPlaylist stored. Each status change is also written to private SharedPreferences for
 * readStatus and its helpers. A CANCEL request is caught in onStartCommand on the main thread, and
 * the worker checks for it after its current step.
 */
package com.mivorio.dev686881.app884088;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio457128_PlaylistManager extends IntentService {
    /**
     * Created in onCreate; all result and error broadcasts go through it, so they stay inside the
     * app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL in onStartCommand and never reset in this class. Once set, a LOAD in
     * this instance ends as CANCELLED_LOADING, and an EXPAND skips building.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy, on the
     * main thread, read it and cancel it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it outlives the service instance. Replaced after a successful LOAD or EXPAND, and
     * read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;
    /**
     * The in-memory copy of the last status; other components see the persisted copy through
     * readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns null when cancelled, failed, stale, missing or unreadable; the status is set in
     * each case except the cancelled or failed one.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        try {
            if (this.loader != null) {
                // The time is taken before the load, so the age is measured from when loading
                // started.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                // A loader that failed or was cancelled during load yields no playlist and
                // leaves the status untouched.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return null;
                }
                // With a positive max age, a playlist that is too old or dated in the future is stale
                long age = currentTimeMillis - this.loader.timestamp;
                // A max age of zero or below skips the age check entirely; createLoadIntent passes
                // 0, so loads started through it accept a playlist of any age.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    Playlist playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist first; onHandleIntent then stores it in
                    // loadedPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            return null;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * A null playlist or a null or empty name ends as ERROR_SAVING with an ERROR broadcast and
     * writes nothing. Success ends as SAVED with a PLAYLIST_SAVED broadcast, and an IOException
     * ends as ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // SAVING is set here as well because this method is also reached from EXPAND when saving
        // after expanding.
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist and performs the write. It is stored in the field so that
        // onDestroy can see that a save is in progress.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev686881.app884088.Audio457128.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    public Audio457128_PlaylistManager() {
        super("Audio457128_PlaylistManager");
    }

    /**
     * LOAD, EXPAND, SAVE, CANCEL and the broadcast actions sent by this service all begin with
     * this prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev686881.app884088.Audio457128.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onStartCommand or onHandleIntent, so the
        // broadcast manager is ready for every outcome.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still running or pending is marked cancelled, except while the status
        // is SAVING, so the loader of a save in progress keeps its state.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other classes set the playlist that later EXPAND and SAVE requests act on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * The STATUS extra is always the current status, so callers set the status first. The file
     * name and id are added only when non-null; an empty file name such as "" is still added.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev686881.app884088.Audio457128.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The field is updated first. commit() then writes synchronously on the calling worker thread,
     * so readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev686881.app884088.Audio457128.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev686881.app884088.Audio457128.PlaylistManager", MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * These checks see only the last persisted status; nothing in this class clears it, so it
     * stays until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus current = readStatus(contextWrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus current = readStatus(contextWrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // A LOAD ends in one of three ways: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED with a STATUS
        // reason, or ERROR.
        if ("com.mivorio.dev686881.app884088.Audio457128.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME");
            // Without the extra, the max age defaults to 86400000 ms, which is one day.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A missing or empty file name skips loading and ends as ERROR_LOADING.
            if (fileName != null && !"".equals(fileName)) {
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked after the load returns, because a CANCEL can arrive on
                // the main thread during the load. The flag, a cancelled loader or a cancelled
                // expander each discard the result as CANCELLED_LOADING.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())
                        && (this.expander == null || !this.expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev686881.app884088.Audio457128.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers that call
                            // getLoadedPlaylist see it.
                            setLoadedPlaylist(playlist);
                            loadedIntent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME", fileName);
                            loadedIntent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                        return;
                    }
                    // STATUS carries the reason that loadPlaylist set, such as STALE or NOT_FOUND.
                    // When the loader failed inside the load, it is still LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.mivorio.dev686881.app884088.Audio457128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(fileName, null);
        } else if ("com.mivorio.dev686881.app884088.Audio457128.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND needs a loaded playlist; without one, it ends as ERROR_EXPANDING with neither
            // a file name nor an id.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist current = getLoadedPlaylist();
            if (current != null) {
                String playlistId = current.id;
                // Each of these ids names a string-array resource that is read below to supply the
                // new tracks.
                int filesResId = intent.getIntExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME");
                // A null file name passes the emptiness test. If saving is requested, savePlaylist
                // then rejects the null name with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    expandedPlaylist = null;
                } else if (current != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder is seeded with the loaded playlist's id and link, and its
                        // metadata is copied below, so the expanded playlist keeps the same
                        // identity and gains the added tracks.
                        this.expander = new Playlist.PlaylistBuilder(current.id, current.link);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder playlistExpander = this.expander;
                            playlistExpander.title = current.title;
                            playlistExpander.imageUrl = current.imageUrl;
                            playlistExpander.description = current.description;
                            playlistExpander.author = current.author;
                            playlistExpander.storageKey = current.storageKey;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
                // A cancel that reached the builder wins over its result, even when build returned
                // a playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    // The expanded playlist replaces the loaded one, so a later SAVE writes the
                    // expanded version.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        setLoadedPlaylist(expandedPlaylist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev686881.app884088.Audio457128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        expandedIntent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving after expanding moves the status on to SAVING and then SAVED or
                    // ERROR_SAVING, so EXPANDED is not the final stored status.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                        return;
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        } else if ("com.mivorio.dev686881.app884088.Audio457128.PlaylistManager.action.SAVE".equals(action)) {
            // Writes whatever playlist is stored statically; with none loaded, it ends as
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getLoadedPlaylist(), intent.getStringExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME"));
        } else {
            "com.mivorio.dev686881.app884088.Audio457128.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled on arrival so that a load or expand already in progress can be stopped
        if (intent != null && "com.mivorio.dev686881.app884088.Audio457128.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // The flag, the loader state and the builder cancel are all checked by the worker
            // thread once its current step finishes.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or builder that is
            // still active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds an explicit LOAD intent for this service; the caller still has to start it. The max
     * age of 0 accepts a saved playlist whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev686881.app884088.Audio457128.PlaylistManager.action.LOAD", null, context, Audio457128_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
}
