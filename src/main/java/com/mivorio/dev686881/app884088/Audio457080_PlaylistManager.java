/*
 * Runs playlist work as an IntentService, which takes queued intents one at a time on a worker
 * thread: LOAD reads a playlist file, EXPAND rebuilds the loaded playlist with tracks from four
 * resource string arrays, and SAVE writes the loaded playlist. Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, which the static readStatus helpers
 * read, and reports its outcome through local broadcasts. The static loadedPlaylist links the
 * intents: LOAD sets it, EXPAND needs it and replaces it, and SAVE writes it. CANCEL is acted on
 * in onStartCommand as soon as it arrives, not in queue order, by flagging the running loader or
 * builder and stopping the service.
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
 * Loads, expands, saves and cancels playlists off the main thread, one intent at a time. Status is
 * written to shared preferences so other components can read it through readStatus.
 */
public class Audio457080_PlaylistManager extends IntentService {
	/**
	 * Returned by getActionPrefix; every action and broadcast string below is written out in full
	 * and starts with this prefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev686881.app884088.Audio457080.PlaylistManager.";
	/**
	 * Static, so it outlives one service instance; set by a successful LOAD or EXPAND and by
	 * setLoadedPlaylist, and read through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, mark it cancelled while
	 * the worker thread uses it; replaced on each load and save.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Kept after an EXPAND ends, so the cancel checks in LOAD and EXPAND and the cleanup in
	 * onDestroy can still see it.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Read by broadcastError and the not-loaded broadcast for their STATUS extra, and by
	 * onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by CANCEL and never reset in this class, so it affects every later intent this instance
	 * handles.
	 */
	private volatile boolean cancelRequested;

	public Audio457080_PlaylistManager() {
		super("Audio457080_PlaylistManager");
	}

	/**
	 * Returns the playlist only when the loader was neither cancelled nor failed and the data is
	 * young enough; otherwise returns null with status STALE, NOT_FOUND, ERROR_LOADING, or the
	 * caller's LOADING if the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// Taken before loading, so the age is measured from when the load began.
				long now = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed())) {
					long playlistAge = now - this.playlistLoader.timestamp;

					// A maxAgeMillis of 0 or less turns the check off; with 86,400,000 a playlist
					// aged 90,000,000 ms is STALE, as is any negative age, meaning a timestamp
					// later than now.
					if ((maxAgeMillis > 0L) && ((playlistAge < 0L) || (playlistAge > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent stores
						// loadedPlaylist and sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException ex) {
				// Caught ahead of its superclass IOException, so a missing file gets NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * MAX_AGE_MILLISECS is set to 0, which turns off the staleness check; the one-day default in
	 * onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent("com.mivorio.dev686881.app884088.Audio457080.PlaylistManager.action.LOAD", null, context, Audio457080_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return loadIntent;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING plus an
	 * error broadcast; only a completed save sets SAVED and sends PLAYLIST_SAVED with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if ((playlistToSave != null) && (filename != null) && (!"".equals(filename)))
			try {
				setStatus(PlaylistStatus.SAVING);
				this.playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
				if (this.playlistLoader == null) {
					return;
				}
				this.playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction("com.mivorio.dev686881.app884088.Audio457080.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME", filename);
				this.localBroadcastManager.sendBroadcast(savedIntent);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * A missing preferences file or key yields UNKNOWN; Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences("com.mivorio.dev686881.app884088.Audio457080.PlaylistManager", MODE_PRIVATE);
		if ((statusPrefs != null) && (statusPrefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read preferences on every call instead of the status field, so any
	 * ContextWrapper can use them without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}


	/**
	 * Uses commit rather than apply so the status is on disk before the next step reads it through
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		// The field is set first, so broadcastError reports this status even when the preferences
		// write is skipped.
		status = playlistStatus;
		SharedPreferences statusPrefs = getSharedPreferences("com.mivorio.dev686881.app884088.Audio457080.PlaylistManager", MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor statusEditor = statusPrefs.edit();
			if (statusEditor != null) {
				statusEditor.putString("STATUS", playlistStatus.name());
				statusEditor.commit();
			}
		}
	}

	/**
	 * STATUS comes from the field, so callers set the failing status first; FILENAME and
	 * PLAYLIST_ID are added only when non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String failedPlaylistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev686881.app884088.Audio457080.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME", filename);
		}
		if (failedPlaylistId != null) {
			errorIntent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.PLAYLIST_ID", failedPlaylistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev686881.app884088.Audio457080.PlaylistManager.action.LOAD".equals(action)) {
				final String filename;
				final Playlist playlist;
				final long ageThreshold;

				// LOADING is committed before the filename is checked, so readers see it even for
				// a request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME");
				// The default is one day: 24 * 60 * 60000 = 86,400,000 ms.
				ageThreshold = intent.getLongExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					playlist = loadPlaylist(filename, ageThreshold);
					// Checked after loading returns, so a cancel discards a playlist that was read
					// even though loadPlaylist may already have set FRESH and notified
					// AudioService.
					if (cancelRequested || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev686881.app884088.Audio457080.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced only on this success path, so a failed or cancelled load
							// keeps the previous playlist for EXPAND and SAVE.
							loadedPlaylist = playlist;
							loadedIntent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// Reached for STALE, NOT_FOUND, ERROR_LOADING, or a failed load that left
						// LOADING; the STATUS extra tells receivers which.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.mivorio.dev686881.app884088.Audio457080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if ("com.mivorio.dev686881.app884088.Audio457080.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist basePlaylist;
				Playlist expandedPlaylist;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename;
				boolean save;
				String basePlaylistId;

				setStatus(PlaylistStatus.EXPANDING);
				// With no playlist from an earlier LOAD or EXPAND, it reports ERROR_EXPANDING with
				// neither filename nor playlist id.
				basePlaylist = loadedPlaylist;
				expandedPlaylist = null;
				if (basePlaylist != null) {
					basePlaylistId = basePlaylist.id;
					filesResId = intent.getIntExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so savePlaylist later gets null and
					// reports ERROR_SAVING.
					save = (!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// A cancel that arrived earlier skips the build, but expandedPlaylist stays null
				// and the checks below still run.
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
				} else if (basePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before building, so onStartCommand or onDestroy can
						// cancel it mid-build; it copies id, title, author, link, description,
						// imageUrl and storageKey from the base playlist.
						this.playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
						if (this.playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] audioDescriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							this.playlistExpander.author = basePlaylist.author;
							this.playlistExpander.link = basePlaylist.link;
							this.playlistExpander.description = basePlaylist.description;
							this.playlistExpander.imageUrl = basePlaylist.imageUrl;
							this.playlistExpander.storageKey = basePlaylist.storageKey;
							expandedPlaylist = this.playlistExpander.addTracks(files, titles, audioDescriptions, trackTypes).build();
						}
					}
				}
				// A cancelled builder wins over a built result: expandedPlaylist is discarded even
				// if build returned one.
				if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
					return;
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before loadedPlaylist is replaced and PLAYLIST_EXPANDED
					// is sent.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent expandedIntent;

						expandedIntent = new Intent();
						expandedIntent.setAction("com.mivorio.dev686881.app884088.Audio457080.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						loadedPlaylist = expandedPlaylist;
						expandedIntent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(expandedIntent);
					}
					// The save runs inside this same intent, so SAVING, then SAVED or
					// ERROR_SAVING, replaces EXPANDED as the stored status.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
					return;
				}

			} else if ("com.mivorio.dev686881.app884088.Audio457080.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again; with no loaded playlist or no filename it ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev686881.app884088.Audio457080.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent runs only after onCreate, so every broadcast there finds this set.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here, before super queues the intent, so it reaches a LOAD or EXPAND still
			// running on the worker thread; the queued copy then does nothing in onHandleIntent.
			if ("com.mivorio.dev686881.app884088.Audio457080.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelRequested = true;
				if (this.playlistLoader != null) {
					// The loader is cancelled by writing its state directly, while the builder
					// uses cancel().
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				// stopSelf() stops the service regardless of other start requests, which leads to
				// onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader, which savePlaylist reuses for writing, is not
		// cancelled; in any other status a pending or running loader is marked CANCELLED.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistExpander != null) {
			if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
				this.playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

}
