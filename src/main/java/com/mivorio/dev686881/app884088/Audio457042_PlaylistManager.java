/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome as a local broadcast. Its progress is kept in a volatile status field and also
 * written to private SharedPreferences, so other components can poll it through the static read
 * helpers. The resulting playlist is held in a static field that callers read and replace.
 * Expanding works on that field, so a load or setLoadedPlaylist must come first. Cancel requests
 * are handled on the main thread in onStartCommand, which sets flags that the worker checks.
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

public class Audio457042_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX =
		"com.mivorio.dev686881.app884088.Audio457042.PlaylistManager.";

	/**
	 * Name of the SharedPreferences file holding the single STATUS key written by setStatus.
	 */
	private static final String PREFS_NAME =
		"com.mivorio.dev686881.app884088.Audio457042.PlaylistManager";

	public static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_FILENAME =
		"com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev686881.app884088.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev686881.app884088.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS =
		"com.mivorio.dev686881.app884088.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev686881.app884088.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev686881.app884088.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev686881.app884088.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID =
		   "com.mivorio.dev686881.app884088.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev686881.app884088.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Every broadcast action shares this prefix, and every broadcast also carries
	 * CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
		BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
		BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
		BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
		BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Static so it outlives the service instance. It is shared with callers through
	 * getLoadedPlaylist and setLoadedPlaylist, and expansion reads it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	public Audio457042_PlaylistManager() {
		super("Audio457042_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which loadPlaylist treats as no age limit. This replaces the one-day
	 * default used when the extra is absent.
	 */
	static Intent createLoadIntent(final Context ctx, final String sourceFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio457042_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, sourceFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader finished without being cancelled or failing and the
	 * stored timestamp is young enough. Otherwise it returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING. A cancel or failure without an exception leaves the LOADING status set by the
	 * caller.
	 */
	private Playlist loadPlaylist(final String sourceFilename, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
		
		// Stored in the field so that onStartCommand and onDestroy can mark it cancelled while
		// load runs.
		Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long timestamp = System.currentTimeMillis();
				loader.load(this, sourceFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The age is now minus the saved timestamp. With a one-day limit of 86,400,000
					// ms, a file written two hours ago (age 7,200,000) is FRESH. A future
					// timestamp gives a negative age and is treated as STALE.
					timestamp -= loader.timestamp;
					if (maxAgeMillisecs <= 0 || (timestamp >= 0 && timestamp <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent
						// publishes it and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != PlaylistStatus.UNKNOWN)
				setStatus(errorStatus);
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String targetFilename) {
		// A null or empty target, or no playlist, sets ERROR_SAVING and broadcasts an error
		// carrying the filename when it is non-null.
		if (playlist == null || targetFilename == null || "".equals(targetFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(targetFilename, null);
		} else {
			Playlist.PlaylistLoader loader;
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field; onDestroy leaves it running while the status is
			// SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if ((loader = this.loader) != null) {
				try {
					loader.save(this, targetFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, targetFilename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(targetFilename, null);
				}
			}
		}
	}

	/**
	 * These helpers read the persisted status, so they report the last value written even after
	 * the service has stopped.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return currentPlaylist;
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				// Enum.valueOf throws if the stored name is not a PlaylistStatus constant.
				retval = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retval;
	}

	/**
	 * commit writes synchronously, so the new status is visible to readStatus callers when this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The error broadcast carries the current status name, which tells receivers which step
	 * failed. The filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override 
	public void onDestroy() {
		// A save in progress is not interrupted; a running or pending load is marked CANCELLED,
		// and a running or pending expansion is cancelled.
		if (status != PlaylistStatus.SAVING) {
    		if (loader != null) {
    			if (loader.isRunning() || loader.isPending()) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    		}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
            if (action != null && ACTION_CANCEL.equals(action))
            {
            	cancelled = true;
            	if (loader != null) {
    	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	// Asks the service to stop, which leads to onDestroy.
            	stopSelf();
            }
        }
		// The superclass queues every intent, cancel included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename is checked, so readers see loading even
				// for a request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String sourceFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age defaults to 60 * 24 * 60 * 1000 = 86,400,000 ms,
				// which is one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 24 * 60 * 1000);
				Playlist playlist = null;
				if (sourceFilename == null || "".equals(sourceFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(sourceFilename, null);
				} else {
					playlist = loadPlaylist(sourceFilename, maxAgeMillisecs);
					// A cancel flag on the service, the loader or the expander turns the result
					// into CANCELLED_LOADING and an error broadcast.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist; // Set before broadcasting the intent so that it's available to receivers
							broadcast.putExtra(EXTRA_FILENAME, sourceFilename); 
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 
							broadcastManager.sendBroadcast(broadcast);
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The not-loaded broadcast carries the status loadPlaylist left, such
							// as STALE or NOT_FOUND.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							if (sourceFilename != null)
								broadcast.putExtra(EXTRA_FILENAME, sourceFilename); 
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(sourceFilename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean savePlaylistAfterExpanding = false;
				String playlistId = null;
				Resources resources = null;
				Playlist playlist = null;
				Playlist prevPlaylist = null;
				// Expanding needs a loaded playlist; without one it reports ERROR_EXPANDING with
				// no id.
				if ((prevPlaylist = currentPlaylist) != null) {
					playlistId = prevPlaylist.id;
					// Each missing resource id defaults to 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                   final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is requested only by the extra with a non-empty filename. A null
					// filename passes this check, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(targetFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
						savePlaylistAfterExpanding = true;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, prevPlaylist.id);
					} else if (prevPlaylist != null && (resources = getResources()) != null) {
						// The builder takes its id, title and metadata from the previous playlist
						// and adds tracks from four parallel string arrays, read from resources.
						expander = new Playlist.PlaylistBuilder(prevPlaylist.id,
								prevPlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
                           String trackTypes[] = resources.getStringArray(trackTypesResId);

							expander.description = prevPlaylist.description;
							expander.author = prevPlaylist.author;
							expander.imageUrl = prevPlaylist.imageUrl;
							expander.link = prevPlaylist.link;
							expander.storageKey = prevPlaylist.storageKey;
							playlist = expander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
					// A cancel seen after building still wins over a built playlist and reports
					// CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before the static playlist is replaced and the
						// expanded broadcast is sent.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (savePlaylistAfterExpanding)
							savePlaylist(playlist, targetFilename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is currently loaded; if none is loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, targetFilename);			
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
}
