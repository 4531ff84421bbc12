/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the action:
 * loadPlaylist and savePlaylist drive a Playlist.PlaylistLoader, and expansion rebuilds the
 * current playlist with a Playlist.PlaylistBuilder fed from string-array resources. The loaded or
 * expanded playlist is kept in a static field that other components can read. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so readStatus and its helpers can
 * query it from outside. Cancellation arrives through onStartCommand or onDestroy on the main
 * thread, and the worker sees it through volatile fields.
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

/**
 * ACTION_EXPAND and ACTION_SAVE work on currentPlaylist, so a successful ACTION_LOAD or a
 * setLoadedPlaylist call has to come first; otherwise expansion reports ERROR_EXPANDING and saving
 * reports ERROR_SAVING.
 */
public class Audio457112_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is built from getActionPrefix(), which returns a literal, so
	 * the names are ready during static initialization whatever the field order.
	 */
	public static final String ACTION_LOAD =
			getActionPrefix() + "action.LOAD";
	public static final String ACTION_CANCEL = 
			getActionPrefix() + "action.CANCEL";
	public static final String ACTION_SAVE =
			getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND =
			getActionPrefix() + "action.EXPAND";
    
	/**
	 * Each broadcast also carries Intent.CATEGORY_DEFAULT, so a receiver's intent filter has to
	 * include that category to match.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Sent for a failure or cancellation, with EXTRA_STATUS naming the PlaylistStatus that
	 * explains it.
	 */
	public static final String BROADCAST_ERROR =
			getActionPrefix() + "broadcast.ERROR";
	
	// Extras use a prefix without the "Audio457112." part
	private static final String EXTRA_FILENAME =
			"com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev686881.app884088.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Age limit for a loaded file in milliseconds; 0 or less turns the staleness check off, and a
	 * missing extra means 24 hours.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev686881.app884088.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev686881.app884088.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
			"com.mivorio.dev686881.app884088.PlaylistManager.extra.STATUS";
	/**
	 * These four resource IDs select the string arrays that ACTION_EXPAND turns into tracks; each
	 * defaults to 0 when absent.
	 */
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev686881.app884088.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev686881.app884088.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev686881.app884088.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev686881.app884088.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Drops the trailing dot of the action prefix, giving
	 * "com.mivorio.dev686881.app884088.Audio457112.PlaylistManager" as the preferences file that
	 * holds the STATUS key.
	 */
	private static final String PREFERENCES = getActionPrefix().substring(
			0, getActionPrefix().lastIndexOf('.'));
	private static final String STATUS = "STATUS";
	
	
	/**
	 * Static so the playlist outlives one service instance and can be read through
	 * getLoadedPlaylist; it is replaced on each successful load or expansion.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker, which also publishes loader and expander here so those callbacks can
	 * cancel them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	
	public static String getActionPrefix() {
		return "com.mivorio.dev686881.app884088.Audio457112.PlaylistManager.";
	}
	

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio457112_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check, so a load started through this intent
		// accepts a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getLoadedPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored text goes through valueOf, so
	 * it has to be a PlaylistStatus name, as setStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
			currentStatus = PlaylistStatus.valueOf(prefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		return currentStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Because setStatus commits the status before the work starts, these checks reflect the
	 * worker's current step even when called from another component.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return ((currentStatus == PlaylistStatus.LOADING)
				|| (currentStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return ((currentStatus == PlaylistStatus.SAVING)
				|| (currentStatus == PlaylistStatus.EXPANDING));
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	public Audio457112_PlaylistManager() {
		super("Audio457112_PlaylistManager");
	}

	 
    @Override
    public void onCreate() {
        super.onCreate();
     	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// savePlaylist reuses the loader field, so the loader is left alone while SAVING to let
    	// the write finish; otherwise a running or pending load is marked cancelled.
    	if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) &&
    			(this.loader.isRunning() || this.loader.isPending())) {
    		this.loader.state =
    				Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if ((this.expander != null) &&
    			(this.expander.isPending() || this.expander.isRunning()))
    		this.expander.cancel();
       	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is written first so isLoadingOrExpanding is true for the whole load,
            	// before the file is even opened.
            	setStatus(PlaylistStatus.LOADING);
            	
                String filename = intent.getStringExtra(EXTRA_FILENAME);
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            			(24L * 60L * 60L * 1000L)); // default 24 hour
            	Playlist playlist = null;
            	// A null or empty filename skips loading and is reported as ERROR_LOADING.
            	if ((filename != null) && !("".equals(filename))) {
	            	playlist = loadPlaylist(filename, maxAge);
	            	// Any of the three signals (the cancel flag, a cancelled loader or a cancelled
	            	// expander) turns a finished load into CANCELLED_LOADING, even if a playlist
	            	// was read.
	            	if ((!cancelled)
	            			&& ((loader == null) || !loader.isCancelled())
	            			&& ((expander == null) || !expander.isCancelled())) {
		            	if (playlist != null) {
	            			if (playlist != null) {
				            	Intent broadcastIntent = new Intent();
				            	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            	// The static playlist is replaced before the broadcast is sent, so
				            	// receivers calling getLoadedPlaylist get the new one.
				            	currentPlaylist = playlist;
				            	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				            	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
				            			playlist.id);
				            	this.broadcastManager.sendBroadcast(broadcastIntent);
	            			}
	            		} else {
	            			Intent broadcastIntent = new Intent();
		                	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	// Carries the status loadPlaylist left, for example STALE for an old
		                	// file or NOT_FOUND for a missing one, so receivers can tell why
		                	// nothing loaded.
		                	broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		                	this.broadcastManager.sendBroadcast(broadcastIntent);
	            		}
	            	} else {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	}
	            	
            	} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
            	}
			} else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = currentPlaylist;
            	if (playlist != null) {
	            	// Captured now because playlist may be set to null below and the error
	            	// broadcasts still need the ID.
	            	String playlistID = playlist.id;
	            	String[] filenames = null;
	            	String[] titles = null;
	            	String[] descriptions = null;
	            	String[] trackTypeNames = null;
	            	int filenamesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // An empty filename forces saving off; a null filename still reads the extra,
	                // and the save then ends in ERROR_SAVING.
	                boolean saveAfterExpanding = "".equals(filename) 
	                		? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                // A cancel that arrived before expansion starts is reported at once and the
	                // build is skipped.
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.id);
	                	playlist = null;
	            	}
	                if (playlist != null) {
	                	Resources resources = getResources();
	                	if (resources != null) {
	                		// The builder takes the old playlist's ID and title and copies its
	                		// author, album, genre, image URL and storage key, so only the track
	                		// list comes from the resources.
	                		expander = new Playlist.PlaylistBuilder(
	                				playlist.id, playlist.title);
		            		if (expander != null) {
		                    	// The four arrays go side by side into addTracks; 0 is not a valid
		                    	// resource ID, so all four extras must be set for getStringArray
		                    	// to find its arrays.
		                    	filenames = resources.getStringArray(filenamesID);
		                    	titles = resources.getStringArray(titlesID);
		                		descriptions = resources.getStringArray(descriptionsID);
		                		trackTypeNames = resources.getStringArray(trackTypesID);
		                		expander.author = playlist.author;
		                		expander.album = playlist.album;
		                		expander.genre = playlist.genre;
		                		expander.imageUrl = playlist.imageUrl;
		                		expander.storageKey = playlist.storageKey;
		                        playlist = expander.addTracks(filenames, titles,
		                        		descriptions, trackTypeNames).build();
		            		} else
		            			playlist = null;
	                	} else
	                		playlist = null;
	                }
	                // Checked after build so a cancel that arrived during addTracks takes
	                // precedence over the built result.
	                if ((expander != null) && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistID);
	            	} else if (playlist != null) {
	                   	setStatus(PlaylistStatus.EXPANDED);
	                	// AudioService is told first, then the static playlist is replaced and
	                	// EXPANDED is broadcast, and only then does the optional save run, so
	                	// receivers get EXPANDED before SAVED or an error.
	                	cacheExpandedPlaylist(playlist);
	                	if (playlist != null) {
			            	Intent broadcastIntent = new Intent();
			            	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            	currentPlaylist = playlist;
			            	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
			            			playlist.id);
			            	this.broadcastManager.sendBroadcast(broadcastIntent);
	                	}
	                	if (saveAfterExpanding)
	                		savePlaylist(playlist, filename);
	               } else {
	            	   	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistID);
	               }
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
			} else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);

            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves whatever playlist is loaded at this point; with none loaded, or no
            	// filename, the result is ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
			}
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Cancel is handled here because the worker takes intents one after another and would
    	// reach a queued cancel only after the running load or expansion had ended; stopSelf then
    	// leads to onDestroy, which repeats the cancellation checks.
    	if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (loader != null)
    			loader.state =
    					Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		if (expander != null)
    			expander.cancel();
        	stopSelf();
    	}
    	// The superclass still queues the cancel intent, and onHandleIntent matches no branch for
    	// it.
    	return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
	    		// Time is taken before loading, so age counts from the request. Example: with the
	    		// default 86,400,000 ms limit and a file timestamped 25 hours earlier, age is
	    		// 90,000,000 ms, over the limit, so the status becomes STALE and null is returned.
	    		long now = System.currentTimeMillis();
	        	loader.load(this, filename);
	        	// A cancelled or failed load returns null and leaves the status at LOADING.
	        	if (!loader.isCancelled() && !loader.hasFailed()) {
		        	long age = now - loader.timestamp;
		        	// A limit of 0 or less skips the check; a negative age, from a timestamp later
		        	// than now, also counts as stale.
		        	if (maxAgeMillis <= 0)
		        		;
		        	else if ((age < 0) || (age > maxAgeMillis)) {
		        		setStatus(PlaylistStatus.STALE);
		        		return null;
		        	}
		        	playlist = loader.getPlaylist(this);
		        	setStatus(PlaylistStatus.FRESH);
		        	// FRESH is recorded and AudioService is notified before onHandleIntent
		        	// broadcasts the result.
		        	cacheLoadedPlaylist(playlist);
	        	}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}		
    	}
    	return playlist;
    }
    
	private void cacheLoadedPlaylist(Playlist loadedPlaylist) {
		AudioService.onPlaylistLoaded(loadedPlaylist);
	}		
	
	private void cacheExpandedPlaylist(Playlist playlist) {
		if (playlist != null)
			AudioService.onPlaylistExpanded(playlist);
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		// noSave stays true unless the write and the SAVED broadcast both complete, so every other
		// path, including an IOException, ends in ERROR_SAVING and an error broadcast.
		boolean noSave = true;
		if ((playlistToSave != null) && (filename != null) && !("".equals(filename))) {
	    	setStatus(PlaylistStatus.SAVING);
	    	// Replaces the loader field with one wrapping the playlist; with the status at SAVING,
	    	// onDestroy leaves it alone.
	    	loader = new Playlist.PlaylistLoader(playlistToSave);
	    	if (!(loader == null)) {
		    	try {
					loader.save(this, filename);
			    	setStatus(PlaylistStatus.SAVED);
			    	Intent broadcastIntent = new Intent();
			    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    	broadcastManager.sendBroadcast(broadcastIntent);
			    	noSave = false;
				} catch (IOException e) {
					e.printStackTrace();
				}	
	    	}
		}
		if (noSave) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field feeds this instance's broadcasts and the preference copy is what readStatus sees;
	 * commit writes synchronously, so the value is stored before the worker moves on.
	 */
	private void setStatus(PlaylistStatus statusToSet) {
		this.status = statusToSet;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, statusToSet.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The caller sets the status first, since this broadcast reports the current status as the
    	// cause.
    	broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
    	if (filename != null)
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistID != null)
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    	this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
}
