/*
 * Runs a track list screen whose playback happens in a bound audio service, with downloads kept by
 * a separate bound cache service. The playlist is either built at once from resource arrays or
 * asked for from the playlist manager service, whose broadcasts later replace the playlist field
 * and hand it to the audio service. Taps, menu picks and context menu picks become intents or
 * direct calls on those services. State broadcasts from the audio service drive the seek bar, time
 * labels, title and play/pause buttons. Shuffle and repeat modes are kept in shared preferences
 * and read back on every query. onStart binds and registers receivers, and onStop reverses each
 * step, so every service call between them checks for a null service.
 */
package com.mivorio.dev686881.app884088;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control bar, and as the adapter's listener for row taps
 * and for building each row's context menu.
 */
public class Audio457155 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnContextMenuCreateListener {
	private static boolean sDefaultEnabled = true;

	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * with the key "material".
	 */
	private static ParentReachability featureChecker = new ParentReachability();

	@Override
	protected boolean isParentReachable() {
		return featureChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Receivers are created and registered in onStart only while null, and unregistered and nulled
	 * in onStop, so each is registered at most once per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The list shown by the adapter. It is replaced as a whole when the manager broadcasts a
	 * loaded or expanded list, and by the service's own instance on connect when both are the same
	 * playlist.
	 */
	private Playlist playlist;
	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy; until then most
	 * actions find it null and do nothing.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * cacheBound holds the result of bindService. serviceBinding is set as soon as a bind is
	 * requested, so onStart does not bind twice and onStop still unbinds a bind that has not yet
	 * connected.
	 */
	private boolean cacheBound;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private PlayerType playerType = PlayerType.STREAM;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private AudioCacheListener cacheListener;
	private CacheSyncTask cacheSyncTask;

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Dialog ids for showDialog: the progress dialog runs while metadata is fetched, then the info
	 * dialog shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;

	/**
	 * Carry the sound type (1 ringtone, 2 notification, 3 alarm) and the row index across a
	 * permission round trip; -1 means nothing is pending, and both are reset on every grant,
	 * denial or cancel.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Filled by showTrackInfo and read by onPrepareDialog. They are saved in onSaveInstanceState
	 * and restored in onCreate so the info dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask pendingTrackTask;
	/**
	 * Live items whose uri equals this value are not fetched again; it is saved and restored with
	 * the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * The last text given to the title view. It is compared with the no_track string to decide
	 * whether a new title may replace it.
	 */
	private String statusText;
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Cleared in onCreate and consumed, at most once, by onServiceConnected or
	 * refreshPlaylistAdapter.
	 */
	private boolean pendingAutoPlay;
	private Toast toast = null;

	/**
	 * -1 marks "not yet resolved"; onCreate fills it from the accent color. The two colors below
	 * are placeholders until applyThemeColor sets them.
	 */
	int defaultColor = -1;
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	private boolean playlistExpandable;
	private boolean ringtoneMenuEnabled = true;
	private boolean soundMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Flipped on each blink tick; the tick applies the current value and then inverts it.
	 */
	private boolean blinkVisible = false;
	// Toggles the current time label while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// INVISIBLE rather than GONE keeps the label's space, so the rest of the control
				// bar does not shift while it blinks.
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created when the activity is constructed, so posted runnables run on the main thread's
	 * looper.
	 */
	private final Handler handler = new Handler();

	/**
	 * rotation is read once in onCreate. retainingInstance is set when a configuration instance is
	 * retained and cleared in onPause.
	 */
	private int rotation = -1;
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	/**
	 * refreshPending remembers a refresh start asked for before the menu item exists.
	 * needRefreshAction decides whether the refresh item stays in the menu at all.
	 */
	private boolean refreshPending;
	private boolean needRefreshAction;

	@Override
	public void onClick(View view) {
		// Dispatches on the view id; a null view is ignored.
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play) {
			// Play hands this screen's playlist to the service and sends the play action with the
			// playlist's current index, or 0 when there is no playlist, so playback starts at the
			// row last moved to with prev or next.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev686881.app884088.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev686881.app884088.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}

		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}

		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}

		else if (id == R.id.prev) {
			// When the service is on this playlist, it moves to the previous track itself.
			// Otherwise only the local current index moves and the rows redraw, so the next play
			// starts from the new row.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}

		else if (id == R.id.next) {
			// Same split as prev: the service advances when it owns this list; otherwise the local
			// list advances with reason MANUAL and the rows redraw.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}

		else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so a tap switches it to SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}

		else if (id == R.id.indicator_repeat) {
			// Each tap moves one step round a cycle: OFF goes to ONE_TRACK, ONE_TRACK to
			// ALL_TRACKS, ALL_TRACKS back to OFF, each with its own toast.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// "showPause" is true only while playing and while
		// the service is on this activity's playlist.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		// Both buttons are looked up lazily and cached. After this method exactly one of them is
		// visible whenever both exist.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// The group id names the action and the item id carries the row position, which
		// onContextItemSelected decodes. An invalid position gives an empty menu; the info entry
		// needs a non-null item, and the ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (soundMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onTrackSelected(int position) {
		// Negative positions are ignored; any other position is played.
		if (position < 0)
			return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cases that set handled to false fall through to the superclass. The shuffle entries do
		// so even after changing the mode, and the repeat entries do so only when there is no
		// playlist.
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		}

		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}

		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		}

		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		}

		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else
				handled = false;
			break;
		}

		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else
				handled = false;
			break;
		}

		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else
				handled = false;
			break;
		}

		case R.id.refresh: {
			// Saves the scroll position and playback state first, then rebuilds the list from
			// resources through the manager, which also starts the refresh spinner.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		}

		case R.id.share: {
			// Make text string
			String text = "";
			// With no loaded track in the service, the text comes from the playlist's current
			// item. Otherwise it is the listening_to string around the service's title (skipped
			// when that title is the no_track text) plus the url for a remote item. Example: title
			// "X", remote url "u" gives listening_to("X") followed by " u".
			if (audioService == null || !audioService.hasTrack()) {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					text = buildListeningText(audioItem);
				}
			}
			else {
				String title = audioService.getNowPlayingTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, title);

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (text.length() > 0)
						text += " ";
					text += audioItem.url;
				}
			}

			// With nothing to describe, the text falls back to the app's name inside the
			// listening_to string.
			if (text.length() == 0)
				text = getString(R.string.listening_to, AppInfo.getName(this, defaultColor));

			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(i);
			break;
		}

		default:
			handled = false;
			break;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the submenu entry that matches the saved mode each time the menu is shown, so the
		// radio check follows changes made with the control bar buttons.
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			Menu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}

		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			Menu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				// Starts at the off entry, which covers OFF and any mode without its own case.
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				subMenuItem = subMenu.findItem(id);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// The item id carries the track position, as passed to menu.add in onCreateTrackContextMenu. An
		// id of -1 is handed to the superclass.
		if (index == -1)
			return super.onContextItemSelected(item);

		AudioItem audioItem;
		Intent i;

		// Group ids match onCreateTrackContextMenu: 1 ringtone, 2 notification sound, 3 alarm, 4 share,
		// 6 track info. Groups 11 to 19 act on the cache and on playback for the row at that
		// index.
		switch (item.getGroupId()) {
		// The first three groups share one path. With settings writable, the sound is applied at
		// once (that step may still ask for storage permission); otherwise the write-settings
		// screen is requested first. A disabled entry still consumes the pick.
		case 1: {
			if (!ringtoneMenuEnabled)
				return true;
			if (canWriteSettings())
				applySoundWithPermission(1, index);
			else
				requestSettingsPermission(1, index);
			return true;
		}

		case 2: {
			if (!soundMenuEnabled)
				return true;
			if (canWriteSettings())
				applySoundWithPermission(2, index);
			else
				requestSettingsPermission(2, index);
			return true;
		}

		case 3: {
			if (!alarmMenuEnabled)
				return true;
			if (canWriteSettings())
				applySoundWithPermission(3, index);
			else
				requestSettingsPermission(3, index);
			return true;
		}

		// Shares one row's text, built as for the toolbar share, with the app name as the
		// fallback; a missing item or playlist shows an error toast instead.
		case 4: {
			i = null;
			if (!shareMenuEnabled)
				return true;

			if (playlist != null) {
				audioItem = playlist.getItem(index);
				if (audioItem != null) {
					String text = buildListeningText(audioItem);
					if (text.length() == 0)
						text = getString(R.string.listening_to, AppInfo.getName(this, defaultColor));

					i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_TEXT, text);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			if (i != null)
				startActivity(i);
			return true;
		}

		// Stores the row's item and opens the progress dialog; onPrepareDialog for that dialog
		// starts the actual fetch.
		case 6: {
			if (playlist != null) {
				audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioItem.source.isLive();
					pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_INFO);
				}
			}
			return true;
		}

		case 11: {
			if (playlist == null)
				return true;

			audioItem = playlist.getItem(index);
			if (audioItem == null || !audioItem.isCacheable() || audioItem.source.isLive())
				return true;

			// A fresh request code for each pending intent keeps intents for different rows apart,
			// since pending intents with the same component, action and code match regardless of
			// extras, and flag 0 would hand back the first one with its old extras.
			int requestCode = RequestCodes.next();
			Playlist list = playlist;
			String title = audioItem.title;
			Intent playIntent = new Intent("com.mivorio.dev686881.app884088.audio.action.PLAY", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev686881.app884088.extra.TRACK_INDEX", index);
			playIntent.putExtra("com.mivorio.dev686881.app884088.extra.PLAYER_TYPE", 0);
			if (list != null)
				playIntent.putExtra("com.mivorio.dev686881.app884088.extra.PLAYLIST_ID", list.id);
			playIntent.putExtra("com.mivorio.dev686881.app884088.extra.PLAYLIST_MANAGER_PREFIX", Audio457155_PlaylistManager.getActionPrefix());
			if (title != null && !title.isEmpty())
				playIntent.putExtra("com.mivorio.dev686881.app884088.extra.TITLE", title);
			// A second pending intent, made from the manager's load intent for the playlist file,
			// travels inside the play intent.
			Intent loadIntent = Audio457155_PlaylistManager.createLoadIntent(this, "Audio457155_playlist.json");
			playIntent.putExtra("com.mivorio.dev686881.app884088.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
			PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
			// Without a pending intent the autoplay download cannot be set up, so the pick ends
			// with an error toast.
			if (autoplayIntent == null) {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				return true;
			}

			// Start the download
			if (audioCacheService != null) {
				// The bound service is called directly; otherwise the same url, autoplay flag and
				// pending intent are sent as a start intent.
				audioCacheService.download(audioItem.url, false, true, autoplayIntent);
			}
			else {
				Intent intent = new Intent("com.mivorio.dev686881.app884088.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev686881.app884088.extra.FROM_URI", audioItem.url);
				intent.putExtra("com.mivorio.dev686881.app884088.extra.AUTOPLAY", true);
				intent.putExtra("com.mivorio.dev686881.app884088.extra.AUTOPLAY_INTENT", autoplayIntent);
				startService(intent);
			}
			break;
		}

		// Plain download without autoplay. Rows that are not cacheable or are live streams are
		// skipped silently.
		case 12: {
			if (playlist == null)
				return true;

			audioItem = playlist.getItem(index);
			if (audioItem == null || !audioItem.isCacheable() || audioItem.source.isLive())
				return true;

			if (audioCacheService != null) {
				audioCacheService.startDownload(audioItem.url);
			}
			else {
				Intent intent = new Intent("com.mivorio.dev686881.app884088.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev686881.app884088.extra.FROM_URI", audioItem.url);
				intent.putExtra("com.mivorio.dev686881.app884088.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		}

		// Cancel works only through the bound cache service; with no binding the pick is consumed
		// without effect.
		case 13: {
			if (playlist == null || audioCacheService == null)
				return true;

			audioItem = playlist.getItem(index);
			if (audioItem == null)
				return true;

			audioCacheService.cancelDownload(audioItem.url);
			return true;
		}

		case 14:
		case 15: {
			playTrack(index);
			break;
		}

		case 16: {
			// Pauses only when the row is the current track of the service's list. Play-on-load is
			// turned off first so a later list load does not resume it.
			boolean shouldPause = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
					.isIndexCurrent(index));
			if (shouldPause) {
				audioService.startIndex = 0;
				audioService.setPlayOnLoad(false);
				i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
			return true;
		}

		case 17: {
			if (audioService != null && playlist != null) {
				// Same rule as pause: only the service's current row on this playlist is stopped.
				boolean shouldStop = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isIndexCurrent(index));
				if (shouldStop) {
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
					i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			return true;
		}

		case 18: {
			if (audioService != null && playlist != null) {
				// The current row is seeked to 0 and its download progress cleared. Any other row
				// only has its progress cleared, and only when the cache service is bound. Rows
				// redraw only when one of these happened.
				boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isIndexCurrent(index));
				boolean rewound = false;
				if (isPlaying) {
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setDownloadProgress(playlist.getItemUrl(index), 0);
					rewound = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setDownloadProgress(playlist.getItemUrl(index), 0);
					rewound = true;
				}

				if (rewound) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		}

		case 19: {
			if (playlist == null)
				return true;
			audioItem = playlist.getItem(index);
			if (audioItem == null)
				return true;
			// Removes the row's cached file through the bound service, or by a delete intent when
			// not bound.
			if (audioCacheService != null)
				audioCacheService.deleteCached(audioItem.url);
			else {
				i = new Intent("com.mivorio.dev686881.app884088.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.mivorio.dev686881.app884088.extra.FROM_URI", audioItem.url);
				startService(i);
			}
			return true;
		}

		default:
			return super.onContextItemSelected(item);
		}

		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Reschedules itself every 1000 ms while the service reports playing. Once playback pauses it
	 * simply stops reposting, and refreshPlayerUi schedules it again. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;

			if (seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.format(pos));
				}
				else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The local list is reshuffled on every switch to SHUFFLE; the service's list is
		// reshuffled only under the rule below.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist p = null;
		if (audioService != null)
			p = audioService.getPlaylist();

		if (p != null) {
			p.shuffleMode = shuffleMode;
			boolean shuffle = (shuffleMode == Playlist.ShuffleMode.SHUFFLE);
			// Shuffle the service's list only when it doesn't hold the same tracks as ours
			if (shuffle)
				shuffle = (playlist != null ? !p.hasSameTracks(playlist) : true);
			if (shuffle)
				p.shuffle();
		}

		// recyclerView is set in onCreate; this method and the other adapter refreshes rely on
		// that having run.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();

		// Update the indicators
		updateShuffleIndicator(shuffleMode);

		// Save the preferences
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so the getShuffleMode calls made right after this
				// read back the new value.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * SHUFFLE only recolors the current icon; every other mode resets the icon and uses the
	 * inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleImg = findViewById(R.id.indicator_shuffle);
		if (shuffleImg != null) {
			switch (shuffleMode) {
			default:
				shuffleImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleImg.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				shuffleImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleImg.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Update the repeat mode in the services if needed
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// Update the indicators
		updateRepeatIndicator(repeatMode);

		// Save the preferences
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Saved under REPEAT_MODE, the key getRepeatMode reads first.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; OFF and any unlisted mode use the plain icon in the
	 * inactive color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatImg = findViewById(R.id.indicator_repeat);
		if (repeatImg != null) {
			switch (repeatMode) {
			default:
				repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImg.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImg.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImg.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored while the service is not on this playlist, so playback
			// started from another list leaves this screen's controls alone.
			boolean sameList = isPlayingCurrentPlaylist();
			if (!sameList)
				return;

			if ("com.mivorio.dev686881.app884088.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev686881.app884088.extra.STATE");
				intent.getIntExtra("com.mivorio.dev686881.app884088.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				// Preparing shows the pause button early and resets the bar and time to zero.
				// Playing reloads the whole player UI. Paused starts the blink. Stopped resets the
				// bar, time and buttons.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingTitle());
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null)
						blinker.start();
					break;

				case Stopped:
					if (seekBar == null)
						seekBar = findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTimeBlink();
					// On stop the title is blanked unless it already reads no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				}

				// Rows redraw after every state change so each row's play state follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

			else if ("com.mivorio.dev686881.app884088.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position defaults to 0 when the extra is missing.
					int position = intent.getIntExtra("com.mivorio.dev686881.app884088.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}

			else if ("com.mivorio.dev686881.app884088.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.mivorio.dev686881.app884088.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text is blanked while the service is
				// stopped and the title shows something other than no_track, so a stopped player
				// does not show a stale title.
				if (trackTitle == null || trackTitle.length() == 0)
					trackTitle = getString(R.string.no_track);
				else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						trackTitle = "";
				}
				setTrackTitle(trackTitle);
			}
			else if ("com.mivorio.dev686881.app884088.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update
			}

			else if ("com.mivorio.dev686881.app884088.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev686881.app884088.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev686881.app884088.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev686881.app884088.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev686881.app884088.Audio457155.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playing = true;
				// && binds tighter than ||, so playing stays true when the service exists but
				// holds no list, and is false only without a service or with a different list.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					playing = false;

				// The modes are read from preferences before the list is replaced, so the new list
				// keeps the user's shuffle and repeat choices.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist p = Audio457155_PlaylistManager.getLoadedPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Only a loaded list is saved here; the expand request already asks the
					// manager to save after expanding.
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.mivorio.dev686881.app884088.Audio457155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A list that could not be loaded is rebuilt from the resource arrays instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev686881.app884088.Audio457155.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					playing = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist p = Audio457155_PlaylistManager.getLoadedPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs even when no list came back, so the refresh spinner always stops after an
				// expand.
				stopRefreshAction();
			}

			else if ("com.mivorio.dev686881.app884088.Audio457155.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			}

			else if ("com.mivorio.dev686881.app884088.Audio457155.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must name a PlaylistStatus constant. Only an expand error
					// changes anything here: it stops the spinner.
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					switch (s) {
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						stopRefreshAction();
						break;

					case ERROR_SAVING:
						break;
					}
				}
			}
		}
	}

	/**
	 * True only with a bound service, a playlist, and both lists the same playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Hands a freshly loaded list to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist oldList = audioService.getPlaylist();

			if (oldList != null) {
				Playlist.invalidateCache();
				// When the service holds a different object that is still the same playlist, its
				// current track is located in the new list by item, then by url. Example: the
				// service is on index 3 holding track A, which sits at 5 in the new list, so the
				// new list's index becomes 5. A service on another playlist keeps its own list.
				if (!oldList.isSameAs(playlist)) {
					if (!oldList.isSamePlaylist(newList))
						return;

					int newIndex = oldList.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.areSameTrack(oldList.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem newItem = audioService.getCurrentItem();
						if (newItem != null) {
							newIndex = newList.indexOf(newItem);
							if (-1 == newIndex)
								newIndex = newList.indexOfUrl(newItem.url);
						}
						else
							newIndex = -1;
					}

					// Only a valid index is applied; a track missing from the new list leaves the
					// new list's own index as it was.
					if (newList.isValidIndex(newIndex))
						newList.setCurrentIndex(newIndex);
				}

				// The service's playback state is copied onto the new list before the handover, so
				// rows show the right state at once.
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata tags) {
		// Pending fetch state is cleared first, so a later cancel of the progress dialog finds no
		// task to cancel.
		pendingTrackTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			// The dialog work is posted to the main-thread handler, so this method can be called
			// from a task callback.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_INFO);

					String status = "";
					// Empty metadata is detected by identity with TrackMetadata.empty(). When a
					// song title exists, the title is the item title, two line separators, then
					// the song title.
					if (tags != null && tags != TrackMetadata.empty()) {
						String nl = System.getProperty("line.separator");
						trackInfoTitle = "";
						if (tags.getSongTitle().length() > 0)
							trackInfoTitle += item.title + nl + nl + tags.getSongTitle();
						else
							trackInfoTitle += item.title;

						// The status text joins online or offline, current and unique listeners,
						// peak, maximum and bitrate, one per line.
						status += getString(tags.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						status += nl;
						status += getString(R.string.metadata_current_listeners, tags.currentListeners, tags.uniqueListeners);
						status += nl;
						status += getString(R.string.metadata_peak_listeners, tags.peakListeners);
						status += nl;
						status += getString(R.string.metadata_max_listeners, tags.maxListeners);
						status += nl;
						status += getString(R.string.metadata_bitrate, tags.bitrate);
					}
					else
						trackInfoTitle = item.title;

					trackInfoShoutcast = status;
					// Artist, album and year are blanked, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.url);
				}
			});
		}
	}

	void clearInfoFields() {
		pendingTrackTask = null;
		pendingTrackInfoItem = null;
	}

	void fillTrackInfoDialogFields() {
		trackInfoScrollY = 0;
	}

	void setMenuEnablings() {
	}

	/**
	 * A null page is never new. The same page as lastBadHtml is not fetched again.
	 */
	private boolean isNewHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	private void stopRefreshAction() {
		if (refreshMenuItem != null) {
			// The refresh action is ended here, so no start is left pending.
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	private void startRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			// A start requested before the menu exists is remembered in refreshPending.
			// onCreateOptionsMenu replays it once the refresh item is found.
			refreshPending = false;
		}
		else
			refreshPending = true;
	}

	private void stopTimeBlink() {
		// Stops the blink and forces the label visible, so it cannot stay hidden if stopped
		// mid-blink. Nothing happens until the label has been looked up.
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Compares each row's cache record with the file on disk and with the service's playback
	 * state, writing any differences back to the cache service. doInBackground returns whether
	 * anything was written, and onPostExecute redraws rows only then. The activity field must be
	 * set before execute, which cacheConnection does.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio457155 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// When cached files are not kept, found stays false, so every record flagged
				// downloaded is marked not downloaded.
				boolean enabled = CacheSettings.keepCachedFiles();
				boolean queued = CacheSettings.autoDownloadEnabled();

				if (activity.audioService != null) {
					boolean sameSet = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another list, AudioItem.empty() stands as the current
					// item so no row matches it.
					AudioItem currentItem = (sameSet ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// Checked on each row, so cancel(true) from onStop ends the loop at the
						// next row.
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String id = item.url;
						boolean currentTrack = item.isSameTrack(currentItem);

						if (activity.audioCacheService.isDownloaded(id)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);
							if (cacheItem.downloaded) {
								boolean found = false;
								if (enabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									if (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists())
										found = true;
								if (!found) {
									// The cached file is gone
									changed = true;
									activity.audioCacheService.setItemDownloaded(id, false);
								}
							}
							else {
								// A record in DOWNLOADED state without the downloaded flag is
								// settled either way by the file check, and always counts as a
								// change.
								CacheItem.CacheState s = cacheItem.state;
								if (s == CacheItem.CacheState.DOWNLOADED) {
									boolean found = false;
									if (enabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										if (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists())
											found = true;
									if (found) {
										// The cache is still there
										activity.audioCacheService.setItemDownloaded(id, true);
									}
									else {
										// The file is gone
										activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
							CacheItem.CacheState s = cacheItem.state;
							// Queued rows restart only when auto-download is on and the item is
							// cacheable and not live. Rows still marked playing or streaming that
							// are not the service's current track are reset to STOPPED.
							if (queued && s == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.source.isLive()) {
									// Restart the download
									activity.audioCacheService.startDownload(item.url);
								}
							}
							else if (s == CacheItem.CacheState.PLAYING || s == CacheItem.CacheState.STREAMING) {
								if (!sameSet || !currentTrack) {
									// The file isn't playing
									activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current row's state is then set from the service: STREAMING or
						// PLAYING while playing, PAUSED while paused.
						if (sameSet && currentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a bound audio service only file presence is settled; playback states
					// are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String id = item.url;

						if (activity.audioCacheService.isDownloaded(id)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);
							if (cacheItem.downloaded) {
								boolean found = false;
								if (enabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									if (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists())
										found = true;
								if (!found) {
									// The cached file is gone
									changed = true;
									activity.audioCacheService.setItemDownloaded(id, false);
								}
							}
							else {
								CacheItem.CacheState s = cacheItem.state;
								if (s == CacheItem.CacheState.DOWNLOADED) {
									boolean found = false;
									if (enabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										if (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists())
											found = true;
									if (found) {
										// The cache is still there
										activity.audioCacheService.setItemDownloaded(id, true);
									}
									else {
										// The file is gone
										activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// No redraw after cancel or when nothing changed.
			if (isCancelled())
				return;

			if (!changed)
				return;

			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	private void setTrackTitle(String s) {
		// Stored even when the view is missing, so later comparisons and the saved instance state
		// still see it.
		statusText = s;

		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(s);
	}

	private void setCurrentTimeText(String s) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(s);
	}

	private void setTotalTimeText(String s) {
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(s);
	}

	/**
	 * Row index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset to
	 * -1 once used.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// serviceRef may yield null; the checks below guard against that.
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();

			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null)
					blinker.start();
			}

			if (playlist != null && audioService != null) {
				// Update the state to match the now-playing
				Playlist p = audioService.getPlaylist();
				// A service with no list, or an empty one, is given this screen's list without
				// autoplay. When both are the same playlist, this screen adopts the service's
				// instance so both share one current index and state.
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
				}
				else {
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(p);
					}
				}

				// An explicit autoplay row wins over pendingAutoPlay, which plays row 0; each flag
				// is cleared after use.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheBound = true;

			// The cache file is set and its load queued before the sync task starts, so the task
			// works against that cache.
			audioCacheService.setCurrentCacheFile("audio_cache.dat");
			audioCacheService.queueLoad("Audio457155_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio457155.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	private void refreshPlayerUi() {
		// The seek bar is looked up again on each call, since onStop drops the cached reference.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without a service on this playlist the controls are reset: bar disabled at zero,
			// both times 0:00, title no_track, blink stopped, rows redrawn.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}

			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The service title replaces the label only when nothing real is shown, so an
				// error or stream text is not overwritten.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingTitle());
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.format(pos));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				pos = audioService.getDuration();
				if (pos != -1)
					setTotalTimeText(TimeFormat.format(pos));
				else
					setTotalTimeText("0:00");

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// The time label follows a user drag in any case, but the service seeks only
					// when it is on this playlist.
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormat.format(progress));
					}
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The index is applied to the local list before the item is read from the adapter,
			// which must hold a valid row at that index for playback to start.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayOnLoad(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev686881.app884088.extra.TRACK_INDEX", index);
			startService(intent);

			// Nulling the title view forces a fresh lookup on the next title update.
			trackTitleView = null;
			// When not yet bound, the play intent also serves as the bind intent; otherwise the UI
			// refreshes at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlayerUi();
		}
	}

	private void setSystemSound(int pos, int type) {
		// Checks run in order: external storage mounted, a valid non-live item, then telephony for
		// ringtones only; each failure shows a toast naming the sound type.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(pos))
				item = playlist.getItem(pos);
			if (item != null) {
				if (item.source.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// The item, the playlist folder and the RingtoneManager type go to
				// SetRingtoneService, whose results arrive on the matching broadcast actions.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev686881.app884088.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev686881.app884088.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev686881.app884088.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			// A missing key reads as OFF. The fallback chain below runs only when there are no
			// preferences.
			String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(s);
		}

		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getDefaultRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			// A missing key reads as SEQUENTIAL; the fallbacks mirror getRepeatMode.
			String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(s);
		}

		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getDefaultShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev686881.app884088.Audio457155.PlaylistManager.action.SAVE", null, this, Audio457155_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME", "Audio457155_playlist.json");
		// The intent carries only the file name; the list itself is handed over through
		// setLoadedPlaylist just before the start.
		Audio457155_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// Stores the first fully visible row (-1, meaning none, becomes 0);
			// refreshPlaylistAdapter scrolls back to it. The playback state and current index are
			// stored only with a playlist.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1)
				pos = 0;

			SharedPreferences global = getPreferences(Context.MODE_PRIVATE);
			if (global != null) {
				SharedPreferences.Editor editor = global.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
	                editor.commit();
	            }
			}
		}
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev686881.app884088.Audio457155.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio457155_PlaylistManager.class);
		// The seed list uses the same storage key and class-name id as the list onCreate builds
		// directly, so both paths make the same playlist.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageKey = "Audio457155/" + "playlist_884088_686881_457155";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio457155_PlaylistManager.setLoadedPlaylist(builder.build());
		// The manager gets the ids of the four resource arrays rather than their contents, and is
		// asked to save the result to the playlist file.
		intent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILES_RES_ID", R.array.Audio457155_track_files);
		intent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio457155_track_titles);
		intent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio457155_track_descriptions);
		intent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio457155_track_types);
		intent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME", "Audio457155_playlist.json");
		intent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAction();
	}

	private SharedPreferences getAudioPreferences() {
		// Shuffle and repeat live in this named file, apart from the activity's own preferences
		// used for scroll and playback state.
		return getSharedPreferences("com.mivorio.dev686881.app884088.AudioActivity", Context.MODE_PRIVATE);
	}

	private void loadPlaylist(long fileAgeMillisecs) {
		Intent intent = new Intent("com.mivorio.dev686881.app884088.Audio457155.PlaylistManager.action.LOAD", null, this, Audio457155_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME", "Audio457155_playlist.json");
		// The age limit is 86,400,000 ms (one day) from onCreate and onRestart, or 0 when an info
		// dialog is being restored.
		intent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.MAX_AGE_MILLISECS", fileAgeMillisecs);
		startService(intent);
	}

	private void refreshPlaylistAdapter() {
		if (recyclerView == null)
			return;

		// The adapter is created once; later calls only swap its list, which keeps the recycler's
		// scroll and view holders.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio457155));
		else {
			PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
			if (a != null)
				a.setPlaylist(playlist);
		}

		SharedPreferences global = getPreferences(Context.MODE_PRIVATE);
		if (global != null) {
			int index = global.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		boolean start = false;
		if (playlist != null && audioService != null) {
			// Autoplay starts a track only while the service is preparing, or paused on another
			// list; either way the request is used up and pendingAutoPlay cleared.
			if (autoPlayTrack >= 0) {
				boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !isPlayingCurrentPlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				start = true;
			}
			else if (pendingAutoPlay) {
				boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !isPlayingCurrentPlaylist))
					playTrack(0);
				start = true;
			}
			if (start)
				pendingAutoPlay = false;
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			String s = text;
			// One Toast is reused, so rapid mode taps replace its text instead of queuing toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	private String getSoundTypeName(int type) {
		int id;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;

		default:
			// Only the three RingtoneManager types used here are accepted.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	private boolean canWriteSettings() {
		boolean writeAllowed = true;
		// Before API 23 there is no write-settings grant, so writing counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				writeAllowed = false;
			}
		}

		return writeAllowed;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void requestSettingsPermission(int requestCode, int pos) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = pos;

		DialogInterface.OnClickListener response = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// Opens the system write-settings page for this package; the answer returns
					// through onActivityResult with REQUEST_WRITE_SETTINGS.
					intent.setData(Uri.parse("package:com.mivorio.dev686881.app884088"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				}

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), response, cancel);
	}

	/**
	 * Three paths: with storage permission the sound is set now and the pending pair cleared; when
	 * a rationale is due a dialog explains first; otherwise permission is asked directly. The
	 * request code 1 to 3 doubles as the permission request code, so onRequestPermissionsResult
	 * knows the sound type.
	 */
	private void applySoundWithPermission(int requestCode, int pos) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = pos;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// We already have permission to write the file
			switch (requestCode) {
			case 1:
				// Ringtone
				setSystemSound(pos, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				// Notification sound
				setSystemSound(pos, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				// Alarm
				setSystemSound(pos, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
		else if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// Explain why the permission is needed before asking for it
			DialogInterface.OnClickListener response = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						ActivityCompat.requestPermissions(Audio457155.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
								pendingRequestCode);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			};

			DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			};

			showPermissionDialog(getString(R.string.file_save_permission_request), response, cancel);
		}
		else {
			// The result arrives in onRequestPermissionsResult
			ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		}
	}

	private boolean hasTelephony() {
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * 50 is kept apart from the permission request codes 1 to 3 used for sound types.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS: {
			// After returning from settings, the write grant is checked again; the stored request
			// resumes only when both the code and the row are set.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			// The row comes from pendingTrackIndex, stored before the request; both pending fields
			// are cleared afterwards for every code, handled or not.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Set in onCreate; the adapter and scroll helpers rely on these being non-null.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Example: title "Song", artist "A", no album, year "2001", playable uri "u" gives "Song (A,
	 * 2001) u". With no title, only the uri is used. The result is wrapped in the listening_to
	 * string, and is empty with neither title nor uri.
	 */
	private String buildListeningText(AudioItem item) {
		String trackInfo = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			trackInfo = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);
			if (hasArtist || hasAlbum || hasYear) {
				trackInfo += " (";
				if (hasArtist) {
					trackInfo += artist;
					if (hasAlbum)
						trackInfo += ", " + album;
					if (hasYear)
						trackInfo += ", " + year;
				}
				else if (hasAlbum) {
					trackInfo += album;
					if (hasYear)
						trackInfo += ", " + year;
				}
				else if (hasYear) {
					trackInfo += year;
				}

				trackInfo += ")";
			}

			if (item.isRemote())
				trackInfo = (trackInfo.length() > 0 ? trackInfo + " " : "") + item.url;
		}
		else if (item != null && item.url != null && item.url.length() > 0)
			trackInfo = item.url;
		return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio457155_activity_title);

		// The control bar is inflated from a stub; NO_ID keeps the id the inflated layout's root
		// already has.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View v = stub.inflate();
			if (v == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; the -1 sentinel stops a second lookup.
		if (defaultColor == -1)
			defaultColor = AppInfo.getAccentColor(this);

		boolean showDialog = false;

		if (savedInstanceState != null) {
			// A pending metadata fetch also counts as a dialog to restore, which later forces a
			// fresh playlist load.
			showDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showDialog;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				showDialog = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent i = getIntent();
		if (i != null) {
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// While the manager is already loading or expanding, no second request is made; the
		// pending broadcast delivers the list. Only a fresh start recomputes expandable and
		// needRefreshAction, and a running expand restarts the spinner.
		boolean loading = Audio457155_PlaylistManager.isLoadingOrExpanding(this);
		if (!loading) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio457155_track_types, R.array.Audio457155_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000; a saved playlist file
				// older than that is not used.
				long maxAge = 1000L * 60 * 60 * 24;
				boolean restoringInfo = (showingTrackInfo || showDialog);
				if (restoringInfo)
					maxAge = 0;
				loadPlaylist(maxAge);
			}
			else {
				// A non-expandable list is built at once from the resource arrays and shown
				// without waiting for the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.storageKey = "Audio457155/" + "playlist_884088_686881_457155";
				builder = builder.withResources(this, R.array.Audio457155_track_files, R.array.Audio457155_track_titles, R.array.Audio457155_track_descriptions, R.array.Audio457155_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.playlistId = getClass().getName();
				playlist = builder.build();

				refreshPlaylistAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio457155_track_types, R.array.Audio457155_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio457155_PlaylistManager.isExpanding(this))
				startRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 asks applyThemeColor to take its colors from the toolbar theme.
		applyThemeColor(-1);
	}

	private void applyThemeColor(int themeColor) {
		int color = themeColor;

		// With -1 the active color is the toolbar theme's contrast color, kept at its previous
		// value when the theme attribute does not resolve; any other value is used as given.
		if (color == -1) {
			int id = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (id != 0) {
				activeColor = ThemeUtils.getContrastColor(ThemeUtils.loadThemeStyle(this, id));
			}
		}
		else
			activeColor = color;

		// The inactive color starts equal to the active one and is blended with the theme when the
		// theme resolves. The shuffle and repeat icons take it until their indicators are updated.
		inactiveColor = activeColor;
		int id = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (id != 0) {
			inactiveColor = ThemeUtils.blendColor(ThemeUtils.loadThemeStyle(this, id), activeColor);
		}

		ImageView img = findViewById(R.id.play);
		if (img != null)
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		img = findViewById(R.id.pause);
		if (img != null)
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView tv = findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(activeColor);

		tv = findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(activeColor);

		img = findViewById(R.id.prev);
		if (img != null)
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		img = findViewById(R.id.next);
		if (img != null)
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		img = findViewById(R.id.indicator_shuffle);
		if (img != null)
			img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		img = findViewById(R.id.indicator_repeat);
		if (img != null)
			img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		tv = findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(activeColor);
	}

	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int color, int themeColor) {
		// -1 means no toolbar color, so the control bar keeps its background; the theme colors are
		// reapplied either way.
		if (color != -1) {
			toolbarColor = color;

			LinearLayout ll = findViewById(R.id.music_controls);
			if (ll != null)
				ll.setBackgroundColor(toolbarColor);
		}

		applyThemeColor(themeColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the toolbar when enabled and removed from the menu otherwise.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Without the refresh action the item is removed, and refreshMenuItem is nulled so that
		// start calls only mark refreshPending.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending)
				startRefreshAction();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO: {
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position. Closing it by button or cancel clears showingTrackInfo.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		}

		case DIALOG_GETTING_INFO: {
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running fetch and drops its pending
			// state; with no task, cancel does nothing more.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingTrackTask != null) {
						pendingTrackTask.cancel(true);
						pendingTrackTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_INFO);
					}
				}
			});
			return pd;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO: {
			// Each optional section below shows its heading, rule and text only when its field is
			// non-empty, and hides all three otherwise.
			if (!showingTrackInfo)
				break;
			if (trackInfoView == null)
				break;

			TextView tv;
			View v;

			tv = trackInfoView.findViewById(R.id.title_text);
			if (tv != null)
				tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

			v = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			tv = trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (v != null)
					v.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (v != null)
					v.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}

			v = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			tv = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (v != null)
					v.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (v != null)
					v.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}

			v = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			tv = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (v != null)
					v.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (v != null)
					v.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}

			v = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (v != null)
					v.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (v != null)
					v.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}

			v = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			tv = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (v != null)
					v.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);

					final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
					if (sv != null) {
						// Posted so the scroll runs after layout, when the text's height is known;
						// trackInfoScrollY is restored from the saved state.
						sv.post(new Runnable() {
							@Override
							public void run() {
								sv.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (v != null)
					v.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			break;
		}

		case DIALOG_GETTING_INFO: {
			final AudioItem item = pendingTrackInfoItem;
			// Without a stored item, a failure runnable is posted instead of a fetch.
			if (item == null) {
				if (handler != null)
					handler.post(new Audio457155TrackInfoFailedRunnable(this));
				break;
			}

			if (!item.source.isLive()) {
				pendingTrackInfoItem = item;
				TrackInfoCallback callback = new Audio457155TrackInfoCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					pendingTrackTask = task;
					try {
						AssetManager am = getAssets();
						String assetUri = item.url;
						// Asset paths are prefixed with the playlist folder when there is one.
						// Example: folder "music" and url "a.mp3" open "music/a.mp3".
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder))
							assetUri = folder + "/" + assetUri;
						AssetFileDescriptor afd = am.openFd(assetUri);
						task.execute(afd);
					}
					catch (IOException e) {
						e.printStackTrace();
						pendingTrackTask = null;
						pendingTrackInfoItem = null;
						if (handler != null)
							handler.post(new Audio457155TrackInfoRunnable(this, item));
						break;
					}
				}
				else {
					// Non-asset, non-live items are read remotely, with the task stored so the
					// progress dialog can cancel it.
					RemoteInfoTask task = new RemoteInfoTask(callback);
					pendingTrackTask = task;
					task.execute(item.url);
				}
			}
			else {
				// For live items, a new fetch runs only when the uri differs from lastBadHtml.
				// Otherwise the dialog is shown with empty metadata.
				if (isNewHtml(item.url)) {
					pendingTrackInfoItem = item;
					HtmlFetchTask.StatusListener callback = new Audio457155TrackMetadataListener(this, item);
					HtmlFetchTask task = new HtmlFetchTask(callback);
					pendingTrackTask = task;
					task.execute(item.url);
				}
				else
					showTrackInfo(item, TrackMetadata.empty());
			}
			break;
		}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Scroll position and playback state are saved on every pause, so they survive the process
		// being stopped.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keys written here must match those onCreate reads back.
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll position is taken only while the dialog shows; otherwise the stored
		// value is saved as is.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read on each start from the podcast preferences.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// Binding with BIND_AUTO_CREATE creates the audio service when needed; results arrive
			// in audioConnection.
			Intent i = new Intent("com.mivorio.dev686881.app884088.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev686881.app884088.extra.PLAYER_TYPE", 0);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// Started as well as bound, so a download goes on after onStop unbinds.
			Intent cacheIntent = new Intent("com.mivorio.dev686881.app884088.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev686881.app884088.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev686881.app884088.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev686881.app884088.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev686881.app884088.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev686881.app884088.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev686881.app884088.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev686881.app884088.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev686881.app884088.Audio457155.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev686881.app884088.Audio457155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev686881.app884088.Audio457155.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev686881.app884088.Audio457155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev686881.app884088.Audio457155.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// The UI is refreshed now, before the service connects, so stale controls from before
		// onStop reset at once.
		refreshPlayerUi();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed on restart: an EXPANDED status re-expands from
		// resources, and a SAVED status reloads the file when it is under a day old.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio457155_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED) {
				long maxAge = 1000L * 60 * 60 * 24;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The list is saved unless the manager is already saving or expanding, which avoids
		// overlapping writes of the same file.
		if (playlistExpandable) {
			if (!Audio457155_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even a bind still in progress, and both flags reset so the next onStart binds
		// again.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached view references are dropped, so later updates look the views up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAction();
	}

	@Override
	protected void onDestroy() {
		// A metadata fetch still running is cancelled, so it does not complete against a destroyed
		// screen.
		if (pendingTrackTask != null) {
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}
		pendingTrackInfoItem = null;

		// Cleared so callbacks arriving after destruction find no service.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio457155_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
