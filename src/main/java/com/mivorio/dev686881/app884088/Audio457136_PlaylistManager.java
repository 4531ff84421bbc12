/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, reporting each
 * outcome as a local broadcast and persisting a status name in private shared preferences so other
 * components can poll it through the static readers. A load reads a file through
 * Playlist.PlaylistLoader, rejects it when older than the requested age, and publishes it as the
 * static loaded playlist. An expand builds a new playlist from that loaded one plus four
 * string-array resources, then optionally saves it; a save writes the loaded playlist. Cancel
 * arrives through onStartCommand on the main thread, where it flags the service and cancels
 * whatever loader or builder the worker is using.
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

////// playlist loading, saving and expanding in background
public class Audio457136_PlaylistManager extends IntentService {
    
    /**
     * Preference file holding the single status entry written by setStatus and read by readStatus.
     */
    private static final String PREFS= "com.mivorio.dev686881.app884088.Audio457136.PlaylistManager";
    private static final String PREFS_STATUS= "STATUS";
    private static final String PREFIX= "com.mivorio.dev686881.app884088.Audio457136.PlaylistManager.";
    /**
     * Extras use their own prefix, not PREFIX, so receivers must use these constants rather than
     * building keys from getActionPrefix.
     */
    private static final String EXTRA_PREFIX= "com.mivorio.dev686881.app884088.PlaylistManager.extra.";

    private static final String ACTION_LOAD= PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND= PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE= PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL= PREFIX + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED= PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED= PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED= PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED= PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR= PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME= EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS= EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID= EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID= EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID= EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /**
     * Written by onStartCommand on the main thread and read on the worker thread. Nothing shown
     * resets it, so once set it stays true for later intents handled by this instance.
     */
    private volatile boolean cancelled= false;
    /**
     * In-memory copy of the last status, used to fill EXTRA_STATUS; the persisted copy serves
     * other components.
     */
    private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;
    /**
     * Holds the job in progress so cancel and onDestroy can reach it from another thread;
     * savePlaylist reuses this field for the saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    
    // this is a local reference to the playlist that is currently loaded
    private static Playlist loadedPlaylist;
    
    
    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, whereas an intent without the
     * extra gets the 24-hour default.
     */
    static Intent createLoadIntent( Context context, String filename){
        Intent loadIntent= new Intent( Audio457136_PlaylistManager.ACTION_LOAD, null, context, Audio457136_PlaylistManager.class);
        loadIntent
        .putExtra( Audio457136_PlaylistManager.EXTRA_FILENAME, filename)
        .putExtra(Audio457136_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    // stores the playlist that is handed out as the loaded playlist
    static void setLoadedPlaylist( Playlist playlist) {
        loadedPlaylist= playlist;
    }

    /**
     * Reads the persisted status rather than a live instance, so it answers even when the service
     * is not running, reporting whatever status was last stored.
     */
    static boolean isLoadingOrExpanding( ContextWrapper context) {
        PlaylistStatus status= Audio457136_PlaylistManager.readStatus( context);
        return status== PlaylistStatus.LOADING  ||  status== PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding( ContextWrapper context) {
        PlaylistStatus status= Audio457136_PlaylistManager.readStatus( context);
        return status== PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding( ContextWrapper context) {
        PlaylistStatus status= Audio457136_PlaylistManager.readStatus( context);
        return status== PlaylistStatus.SAVING  ||  status== PlaylistStatus.EXPANDING;
    }
    
    // statics below here can be used to read the status outside this class
    static PlaylistStatus readStatus( ContextWrapper contextWrapper) {
        PlaylistStatus readStatus= PlaylistStatus.UNKNOWN;
        SharedPreferences prefs= contextWrapper.getSharedPreferences( PREFS, MODE_PRIVATE);
        if( prefs!= null  &&  prefs.contains( PREFS_STATUS)) {
            readStatus= PlaylistStatus.valueOf( prefs.getString( PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return readStatus;
    }
    
    /**
     * The field is updated before the preference, and commit writes synchronously, so a receiver
     * calling readStatus after the next broadcast sees the new value.
     */
    private void setStatus( PlaylistStatus theStatus) {
        status= theStatus;
        SharedPreferences prefs= getSharedPreferences( PREFS, MODE_PRIVATE);
        if( prefs!= null) {
            SharedPreferences.Editor editor= prefs.edit();
            if( editor!= null) {
                editor.putString( PREFS_STATUS, theStatus.name());
                editor.commit();
            }
        }
    }
    
    
    
    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Audio457136_PlaylistManager() {
        super("Audio457136_PlaylistManager");
    }

    
    // prefix shared by this service's actions and broadcasts
    public static String getActionPrefix() {
        return PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent only runs after onCreate, so the broadcast helpers can rely on this being
        // set.
        broadcastManager= LocalBroadcastManager.getInstance( this);
    }

    @Override
    public void onDestroy() {
        // the loader is not interrupted while saving
        if( status!= PlaylistStatus.SAVING  &&  loader!= null  &&  (loader.isPending()  ||  loader.isRunning())) {
            loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The builder is cancelled whatever the status.
        if( expander!= null  &&  (expander.isPending()  ||  expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent) {
        if (intent != null) {
            final String action= intent.getAction();
            if( ACTION_LOAD.equals(action)) {

                // Persisted before reading so isLoadingOrExpanding reports true for the whole
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename= intent.getStringExtra(EXTRA_FILENAME);
                // Default age is 24 × 60 × 60 × 1000 = 86,400,000 ms when the intent carries no
                // value.
                final long maxAgeMillis= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);
                // A null or empty filename skips loading and ends in ERROR_LOADING with an error
                // broadcast.
                if( filename!= null  &&  !"".equals( filename)) {
                    final Playlist playlist= loadPlaylist( filename, maxAgeMillis);
                    // a cancelled load falls through and reports the error
                    if( !cancelled  &&  (loader== null  ||  !loader.isCancelled())  &&  (expander== null  ||  !expander.isCancelled())) {
                        // A null playlist carries whatever status loadPlaylist last set, for
                        // example STALE or NOT_FOUND, or still LOADING when the loader failed
                        // without throwing.
                        if( playlist!= null) {
                            broadcastPlaylistLoaded( filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded( filename);
                        }
                        // we're done
                        return;
                    } else {
                        setStatus( PlaylistStatus.CANCELLED_LOADING);
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_LOADING);
                }
                // Reached on an empty filename or a cancel; filename may be null here, in which
                // case no filename extra is sent.
                broadcastError( filename, null);

            } else if( ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static loaded playlist, so a load or setLoadedPlaylist
                // must come first; without one the else branch broadcasts ERROR_EXPANDING with no
                // ids.
                final Playlist playlist= Audio457136_PlaylistManager.loadedPlaylist;
                if( playlist!= null) {
                    final String playlistId= playlist.id;
                    Playlist expandedPlaylist= null;
                    final Resources resources= getResources();
                    // Each id defaults to 0 when absent, so callers need to supply all four.
                    final int filesResId= intent.getIntExtra( EXTRA_FILES_RES_ID, 0);
                    final int titlesResId= intent.getIntExtra( EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId= intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId= intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename= intent.getStringExtra( EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the flag set still yields
                    // true; savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding= !"".equals( filename)  &&  intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false);
                
                    if( this.cancelled) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, playlist.id);
                    } else if( playlist!= null  &&  resources!= null) {
                        // The builder is stored in the field before building so a cancel from
                        // onStartCommand can reach it during addTracks and build.
                        expander= new Playlist.PlaylistBuilder( playlist.id, playlist.folder);
                        if( expander!= null) {
                            final String[] files = resources.getStringArray( filesResId);
                            final String[] titles = resources.getStringArray( titlesResId);
                            final String[] descriptions = resources.getStringArray( descriptionsResId);
                            final String[] trackTypes = resources.getStringArray( trackTypesResId);
                            // The new playlist keeps the loaded playlist's id, folder, link,
                            // description, title, base type and storage key; only the tracks come
                            // from the resource arrays.
                            expander.link= playlist.link;
                            expander.description= playlist.description;
                            expander.title= playlist.title;
                            expander.baseType= playlist.baseType;
                            expander.storageKey= playlist.storageKey;
                            expandedPlaylist= expander
                                .addTracks( files, titles, descriptions, trackTypes)
                                .build();
                        }
                    }
                    // Cancellation is checked after build, so a build cancelled partway reports
                    // CANCELLED_EXPANDING even if it returned a playlist.
                    if( expander== null  ||  !expander.isCancelled()) {
                        if( expandedPlaylist!= null) {
                            // Order matters: status, then AudioService, then the broadcast that
                            // replaces the static loaded playlist, then the optional save, whose
                            // SAVING and SAVED statuses overwrite EXPANDED.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded( expandedPlaylist);
                            broadcastPlaylistExpanded( playlistId, expandedPlaylist);
                            if( saveAfterExpanding) {
                                savePlaylist( expandedPlaylist, filename);
                            }
                        } else {
                            setStatus( PlaylistStatus.ERROR_EXPANDING);
                            broadcastError( null, playlistId);
                        }
                    } else {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, playlistId);
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, null);
                }

            } else if( ACTION_SAVE.equals(action)) {
                // With no loaded playlist or an empty filename, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename= intent.getStringExtra( EXTRA_FILENAME);
                savePlaylist( Audio457136_PlaylistManager.loadedPlaylist, filename);
            } else if( ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    // we handle cancels using onStartCommand so we will be running on a different thread from onHandleIntent
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if( intent!= null) {
            final String action= intent.getAction();
            if( ACTION_CANCEL.equals(action)) {
                
                // The flag is set before touching the loader and builder, so a load that finishes
                // in between still takes the cancelled path.
                this.cancelled= true;
                
                if( loader!= null) {
                    loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if( expander!= null) {
                    expander.cancel();
                }
                
                // with onStartCommand we still need to call stopSelf when we're done
                stopSelf();
            }
        }
        // Super queues the cancel intent as usual; onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on cancel, loader failure, a stale file or an exception; only a successful,
     * fresh enough read sets FRESH and returns a playlist.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillis) {
        
        Playlist playlist= null;
        loader= new Playlist.PlaylistLoader();
        if( loader!= null) {
            try {
                // read and attempt to parse
                long now= System.currentTimeMillis();
                loader.load( this, filename);
                // nothing to return if cancelled or failed
                if( loader.isCancelled()  ||  loader.hasFailed()) {
                    return null;
                }
                // see if we need to check the age
                long age= now - loader.timestamp;
                // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms old gives age > maxAge,
                // so STALE; a timestamp in the future gives a negative age, also STALE. A maxAge
                // of 0 or less skips the check.
                if( maxAgeMillis> 0  &&  (age< 0  ||  age> maxAgeMillis)) {
                    // not fresh enough
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // we seem to have a loaded playlist
                playlist= loader.getPlaylist( this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before broadcastPlaylistLoaded publishes it
                // as the static loaded playlist.
                AudioService.onPlaylistLoaded( playlist);
            }
            catch( FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch( IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    
    /**
     * Only a successful save returns early; a null playlist, empty filename or I/O failure all
     * fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist( Playlist playlist, String filename) {
        if( playlist!= null  &&  filename!= null  &&  !"".equals( filename)) {
            setStatus( PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy sees SAVING and leaves this loader alone.
            this.loader= new Playlist.PlaylistLoader( playlist);
            if( this.loader== null) {
                return;
            }
            try {
                this.loader.save( this, filename);
                setStatus( PlaylistStatus.SAVED);
                // broadcast saved
                broadcastPlaylistSaved( filename);
                return;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus( PlaylistStatus.ERROR_SAVING);
        broadcastError( filename, null);
    }
    
    
    private void broadcastPlaylistLoaded( String filename, Playlist playlist) {
        if( playlist!= null) {
            final Intent intent= new Intent();
            intent.setAction( ACTION_PLAYLIST_LOADED);
            intent.addCategory( Intent.CATEGORY_DEFAULT);
            // The static reference is set before sending, so receivers calling getLoadedPlaylist
            // get this playlist.
            loadedPlaylist= playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            // send the playlistId in case anybody is interested in matching one to another
            intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast( intent);
        }
    }


    private void broadcastPlaylistNotLoaded( String filename) {
        final Intent intent= new Intent();
        intent.setAction( ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory( Intent.CATEGORY_DEFAULT);
        // Receivers can read the reason from this status name.
        intent.putExtra( EXTRA_STATUS, status.name());
        intent.putExtra( EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast( intent);
    }
    
    private void broadcastPlaylistExpanded( String playlistId, Playlist playlist) {
        // broadcast expanded
        if( playlist!= null) {
            final Intent expandedIntent= new Intent();
            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            expandedIntent.addCategory( Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the loaded one before receivers are told.
            Audio457136_PlaylistManager.loadedPlaylist= playlist;
            expandedIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast( expandedIntent);
        }
    }

    private void broadcastPlaylistSaved( String filename) {
        // broadcast saved
        final Intent intent= new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory( Intent.CATEGORY_DEFAULT);
        intent.putExtra( EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast( intent);
    }
    
    /**
     * Filename and id are added only when non-null, so receivers should check for the extras
     * before using them.
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast error
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if( playlistId!= null) {
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast( intent);
    }
    

    
}
