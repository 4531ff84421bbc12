/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting
 * results by local broadcast and writing the current status name to private shared preferences so
 * other components can poll it through the static readStatus helpers. LOAD reads a file through a
 * PlaylistLoader and rejects it as stale when older than a max age. EXPAND builds a fuller
 * playlist from the currently loaded one plus four string-array resources, optionally saving it
 * afterwards, and SAVE writes the loaded playlist. The loaded playlist sits in a static field
 * shared with callers, and a CANCEL intent is caught in onStartCommand on the main thread,
 * flagging the running loader or builder, which the worker checks once each step returns.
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

public class Audio457155_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value passed to setStatus; volatile because onDestroy and onStartCommand
	 * read it on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private	volatile  PlaylistStatus				status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never reset, so once true it stays true for this service
	 * instance.
	 */
	private	volatile  boolean						cancelled;
	private	          LocalBroadcastManager			broadcastManager;

	// ***************************  member variables  ********************************************
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Most recent loader and builder, kept in fields so the cancel paths on the main thread can
	 * reach whichever one is running.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Convenience method for creating an intent for loading a playlist file.
	 */
	static Intent createLoadIntent( Context context, String filename ) {
		Intent intent = new Intent("com.mivorio.dev686881.app884088.Audio457155.PlaylistManager.action.LOAD",
				null, context, Audio457155_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME", filename);
		// Zero switches off the age check, since loadPlaylist enforces the limit only when it is
		// greater than zero.
		intent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);	// do not enforce "freshness" when manually loading a list
		return intent;
	}

	/**
	 * Returns null when the list is stale, missing or unreadable, or when the loader reports
	 * cancelled or failed; in that last case no status is set here, so it stays LOADING from the
	 * caller.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillisecs ) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the age is measured against the moment the
				// load began.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = currentTime - loader.timestamp;
					// With the default limit of 86,400,000 ms and a saved timestamp two days back,
					// age is 172,800,000, which exceeds the limit, so the list is STALE; a
					// negative age, from a timestamp in the future, is also treated as stale.
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the list here, before onHandleIntent stores it in
						// loadedPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} // if (loader
		return playlist;
	}

	/**
	 * Reads the status last committed by setStatus, giving UNKNOWN when none was stored; valueOf
	 * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev686881.app884088.Audio457155.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusStr =
						prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	// prefix of this manager's actions and broadcasts
	public static String getActionPrefix() {
		return "com.mivorio.dev686881.app884088.Audio457155.PlaylistManager.";
	}

	// the currently loaded playlist
	private static Playlist loadedPlaylist;

	/**
	 * Replaces the playlist that a later EXPAND or SAVE intent works on.
	 */
	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without any write; otherwise SAVING is set first so onDestroy leaves the loader alone during
	 * the write.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The playlist is wrapped in a new loader that replaces the field, so a CANCEL
			// arriving now sets this loader's state.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// local broadcast, seen only within this app
					Intent intnt = new Intent();
					intnt.setAction("com.mivorio.dev686881.app884088.Audio457155.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intnt.addCategory(Intent.CATEGORY_DEFAULT);
					intnt.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intnt);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			} // if (loader...
		} // if (playlist...
	}

	/**
	 * Updates the field and commits synchronously, so a readStatus call made right after sees the
	 * new value.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		SharedPreferences prefs =
				getSharedPreferences("com.mivorio.dev686881.app884088.Audio457155.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString( "STATUS", status.name() );
				editor.commit();
			} // if (editor...
		} // if (prefs...
	}

	/**
	 * The STATUS extra carries the current field value, so callers set the failure status before
	 * calling; each caller here does.
	 */
	private void broadcastError( String filename, String playlistID ) {
		// local broadcast, seen only within this app
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev686881.app884088.Audio457155.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	/**
	 * These checks read the stored status rather than the field, so they work from any component
	 * without a handle to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public Audio457155_PlaylistManager() {
		super("Audio457155_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Saving is never interrupted here, while a pending or running builder is cancelled
		// regardless of status.
		if (status != PlaylistStatus.SAVING) {	// Once we start saving a playlist, don't cancel the
												// saving operation until it is done.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev686881.app884088.Audio457155.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME");
				// Falls back to 86,400,000 ms, one day, only when the extra is absent;
				// createLoadIntent always supplies zero.
				final long maxAgeMS = intent.getLongExtra( "com.mivorio.dev686881.app884088.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000 * 60 * 60 * 24) );	// max age = 1 day
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMS);
					// Checked after loading returns; any of the three cancel flags reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The STATUS extra tells why nothing was loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader reported failure.
						if (playlist == null) {
							Intent intnt = new Intent();
							intnt.setAction("com.mivorio.dev686881.app884088.Audio457155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intnt.addCategory(Intent.CATEGORY_DEFAULT);
							intnt.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.STATUS", status.name());
							intnt.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(intnt);
						} else {
							if (playlist != null) {
								Intent intnt = new Intent();
								intnt.setAction("com.mivorio.dev686881.app884088.Audio457155.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intnt.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting, so receivers calling
								// getLoadedPlaylist get the new list.
								loadedPlaylist = playlist;
								intnt.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME", filename);
								intnt.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(intnt);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev686881.app884088.Audio457155.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The original list and its id are captured up front because loadedPlaylist is
				// replaced by the expanded list before the final broadcasts.
				Playlist origList = this.getLoadedPlaylist();	// since we will lose our handle to this playlist
																// before we send out the Expanded message
				String origListID = null;
				if (origList != null) {
					origListID = origList.id;
					// All four resource ids must be supplied; a missing extra gives 0, which is
					// not a valid resource id.
					int filesId = intent.getIntExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrId = intent.getIntExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesId = intent.getIntExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving; a null filename still reads the flag, and
					// savePlaylist then reports ERROR_SAVING.
					boolean shouldSavePlaylist =
							("".equals(filename) ? false :
									intent.getBooleanExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) );

					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origList.id);
					} else if (origList != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander =
									new Playlist.PlaylistBuilder(origList.id, origList.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descrs = resources.getStringArray(descrId);
								String[] types = resources.getStringArray(typesId);
								expander.description = origList.description;
								expander.album = origList.album;
								expander.author = origList.author;
								expander.imageUrl = origList.imageUrl;
								// Metadata comes from the original list, while the tracks come
								// only from the four resource arrays.
								expander.storageKey = origList.storageKey;
								playlist = expander.addTracks(files, titles, descrs, types).build();
							}
						}
					} // if (origList...
					// A cancel that reached the builder while it ran wins over whatever it
					// produced.
					if ((expander != null) && expander.isCancelled()) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origListID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then loadedPlaylist is replaced and the
						// expanded broadcast goes out.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent intnt = new Intent();
							intnt.setAction("com.mivorio.dev686881.app884088.Audio457155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intnt.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							intnt.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(intnt);
						}
						if (shouldSavePlaylist) {
							// Saving follows the expanded broadcast, so the status moves from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							this.savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origListID);
					}
				} else {
					// Without a loaded playlist there is nothing to expand, so the error broadcast
					// carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} // if (playlist...
			} else if ("com.mivorio.dev686881.app884088.Audio457155.PlaylistManager.action.SAVE".equals(action)) {
				// Set here and again inside savePlaylist unless its input is rejected.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = this.getLoadedPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME");
				this.savePlaylist(playlist, filename);

			} else if ("com.mivorio.dev686881.app884088.Audio457155.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		} // if (intent != null
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
	 * onHandleIntent is still busy; stopSelf then leads to onDestroy, which also cancels a pending
	 * or running builder.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A cancel request is handled here right away, while onHandleIntent may still be busy.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev686881.app884088.Audio457155.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		} // if (intent...
		// The super call queues every intent, CANCEL included, for onHandleIntent, where CANCEL
		// does nothing further.
		return super.onStartCommand(intent, flags, startId);
	}

}
