/*
 * Shows an audio playlist in a RecyclerView above a bar of playback controls, and leaves the
 * actual playback to a bound AudioService and downloading to a bound AudioCacheService. The
 * playlist comes from one of two places. It is either built in onCreate straight from resource
 * arrays, or, when expandable, loaded or expanded by Audio457080_PlaylistManager, which hands the
 * result back through a static slot and a local broadcast handled by PlaylistManagerReceiver.
 * onStart binds both services and registers three local receivers, and onStop undoes all of that
 * and saves an expandable playlist. When the audio connection comes up, the activity either gives
 * its playlist to the service or adopts the service's copy if it is the same playlist. Shuffle and
 * repeat modes are kept in shared preferences and pushed to both the activity's playlist and the
 * service's.
 */
package com.mivorio.dev686881.app884088;

import android.Manifest;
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
import android.content.res.Resources;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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

import com.mivorio.dev686881.app884088.AudioService.PlaybackState;
import com.mivorio.dev686881.app884088.CacheItem.CacheState;
import com.mivorio.dev686881.app884088.Playlist.AdvanceReason;
import com.mivorio.dev686881.app884088.Playlist.ExpandMode;
import com.mivorio.dev686881.app884088.Playlist.RepeatMode;
import com.mivorio.dev686881.app884088.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio457080 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnContextMenuCreateListener {
    private static boolean initialFlag = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();
    /**
     * Given to every PlaylistBuilder here, in onCreate and in expandPlaylist, so directly built
     * and expanded lists carry the same storage key.
     */
    private static final String STORAGE_KEY = "Audio457080/playlist_884088_686881_457080";
    /**
     * File name the PlaylistManager reads and writes for load, save and expand, and also the file
     * named in the load intent attached to download-then-play requests.
     */
    private static final String PLAYLIST_JSON = "Audio457080_playlist.json";
    /**
     * Set by onToolbarSwatchReady whenever the swatch supplies a color other than -1, and used as
     * the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, saved across
     * recreation and compared with the no_track string to decide whether the service's title may
     * overwrite it.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds bindService's return value from onStart, so it is true from the moment a bind request
     * is accepted; onStop and onServiceDisconnected clear it so the next onStart binds again.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created anew on each cache-service connection and cancelled in onStop, so a reconciliation
     * pass never outlives the bound period that started it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position, and both skip their work while it is still null.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog: captured on save while the dialog is showing,
     * reapplied by a post after the description is filled, and reset to 0 for each newly fetched
     * track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by setTrackInfo and read by onPrepareDialog for dialog 2,
     * where a null or empty value hides that section's heading, rule and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched: set before dialog 3 is shown, because onPrepareDialog
     * starts the fetch from it, and cleared on success, failure, cancel or destroy; it is saved as
     * a Parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running info task; cancelling the progress dialog or destroying the activity cancels it
     * through this reference.
     */
    TrackInfoTask currentInfoTask;
    /**
     * URL that isNewBadHtml compares against; when a live item's URL equals it, no HTML fetch is
     * started and empty metadata is shown. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track types call for expansion by the PlaylistManager; it chooses
     * between the load or expand path and direct building in onCreate, and gates the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Read by the audio connection and refreshPlaylistView, which play track 0 when it is set and
     * no explicit autoPlayTrack is waiting, then clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is retained across a configuration change and cleared on every
     * onPause.
     */
    private boolean resumeFlag;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item, held only while refreshNeeded keeps it in the menu; while it is null,
     * updateRefreshMenu records the request in progressPending instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-animation request made before the options menu existed, so
     * onCreateOptionsMenu can replay it; it is also saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether the options menu keeps its refresh item at all; it is set only for
     * expandable playlists and is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog (id 2) is on screen; the dialog's OK button and cancel
     * clear it. After restore it also makes onCreate pass a max age of 0 to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the RecyclerView. It may be swapped for the service's own instance when
     * both are the same playlist, or for a list handed over by the PlaylistManager.
     */
    private Playlist playlist;
    private AudioCacheListener cacheListener;
    /**
     * Views below are looked up lazily by the setters that use them; onStop nulls seekBar and
     * trackTitleView so they are found afresh in the next started period.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from AppInfo.getAccentColor; it is passed to AppInfo.getName when
     * share text falls back to the app name.
     */
    int themeColorIndex = -1;
    /**
     * Which sound to set (1 ringtone, 2 notification, 3 alarm) and for which track, kept across
     * the system settings screen and the permission dialogs; -1 in either means nothing is
     * pending, and every outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick successive mode changes replace the visible text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Initial tint values; applyToolbarTheme, called at the end of onCreate and again when the
     * toolbar swatch is ready, replaces both. The secondary color marks inactive shuffle and
     * repeat indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding marks a bind request in flight and serviceBound a live connection. onStart
     * binds only when both are false, and onStop unbinds when either is true, so a bind that has
     * not connected yet is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches that all start true; the first four gate both the context menu entries and
     * their handlers, and shareMenuEnabled decides whether the toolbar share item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the next blink tick will apply to the current time; each tick applies it and then
     * flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity, so runnables posted from task callbacks run
     * where dialogs and views may be touched.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is played once,
     * either when the service connects or when refreshPlaylistView runs with a service present,
     * and then reset.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service in serviceRef; get() may yield null, which is why the
            // steps below check audioService again.
            LocalBinder localBinder = (LocalBinder) service;
            audioService = (AudioService) localBinder.serviceRef.get();
            serviceBound = true;
            // Refreshes the controls against the playlist as it stands now, before any handoff
            // below changes it.
            updatePlaybackUi();
            if (audioService != null) {
                // A paused service playing this playlist resumes the blinking time display, so the
                // paused look survives recreation of the activity.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this activity's list;
                // startIndex 0 and setPlayOnLoad(false) keep it from starting playback just
                // because it received a list.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                } else {
                    // For the same playlist, the service's instance is adopted and rebound to the
                    // adapter, so the list shows the service's current index and state. A
                    // different playlist in the service is left untouched.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler
                                .getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }

                // An explicit track from the launching intent takes priority over the generic
                // autoplay request; both are cleared so a later reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Shuffle and repeat icons are drawn from the stored preferences once the service can
            // be consulted.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system calls this when the service's process is lost, not on unbindService; only
            // the bound flag is cleared here.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder type as the audio service; the cache service then has its current cache
            // file set and the activity's cache file queued to load before the sync task is
            // started.
            LocalBinder localBinder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) localBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentCacheFile("audio_cache.dat");
            audioCacheService.queueLoad("Audio457080_cache.dat");
            // A fresh task is built on each connection because an AsyncTask instance can be
            // executed only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio457080.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind the cache service again.
            cacheBound = false;
            cacheListener = null;
        }
    };
    // Toggles the current time display while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The view may still be null before the first time update; starting with blinkVisible
            // false, the first tick hides the time, the second shows it again, and so on.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Keeps the seek bar and current time in step with playback
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none to report; the text then reads
                    // 0:00, while the bar is handed -1 and clamped by SeekBar to its minimum.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The updater reschedules itself every second only while the service is
                    // playing; once paused or stopped the loop ends, and updatePlaybackUi restarts
                    // it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private static String getAnalyticsEvent() {
        // Builds "audio_event" from the lower-cased activity type.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onTrackSelected(int which) {
        // Negative indexes are ignored, so a click the adapter cannot map to a row starts nothing.
        if (which < 0) {
            return;
        }
        playTrack(which);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int which) {
        // The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info)
        // and the item id carries the track index; onContextItemSelected decodes both. An invalid
        // index adds no entries.
        if (playlist == null || !playlist.isValidIndex(which)) {
            return;
        }
        AudioItem item = playlist.getItem(which);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, which, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires a phone radio, as reported by hasTelephony.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, which, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, which, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, which, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, which, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio457080_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system "modify system settings" screen
        if (requestCode == 50) {
            // The result code of the settings screen is not used; the permission is checked
            // directly, and the pending sound request resumes only when both its mode and track
            // index are still set.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // super runs for every request code, so codes handled by the base activity still reach it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play gives the service this playlist and sends the play action as a
                // started-service intent carrying the current index, so playback keeps running
                // after onStop unbinds.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev686881.app884088.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev686881.app884088.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, prev and next go through it. Otherwise only
            // the local current index moves, and the list is redrawn to show the new highlighted
            // row.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes, and each change shows a toast.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            RepeatMode curMode = getRepeatMode();
            switch (curMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The menu item id carries the track index and the group id selects the action; groups 1 to 4
     * and 6 match onCreateTrackContextMenu. An id of -1 is not a track entry and goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int which = item.getItemId();
        if (which == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // Groups 1 to 3 set a sound. With write-settings access the request goes straight to
            // the storage permission step; without it the user is asked to open the system
            // settings screen, and onActivityResult resumes under code 50.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, which);
                    } else {
                        promptWriteSettings(1, which);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, which);
                    } else {
                        promptWriteSettings(2, which);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, which);
                    } else {
                        promptWriteSettings(3, which);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(which);
                        if (track != null) {
                            // Share text comes from formatListeningText; when that is empty it
                            // falls back to "listening to" followed by the app name.
                            String title = formatListeningText(track);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        AppInfo.getName(this, themeColorIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // Info is fetched by onPrepareDialog for dialog 3 from pendingItem, so the track
                // must be stored before showDialog runs.
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(which);
                    if (track != null) {
                        track.source.isLive();
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download then play: only cacheable, non-live tracks qualify. A play intent for
                // the track is wrapped in a PendingIntent that the cache service fires once the
                // download finishes.
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(which);
                    if (track != null && track.isCacheable() && !track.source.isLive()) {
                        // A fresh request code keeps this PendingIntent distinct, since
                        // PendingIntents whose intents differ only in extras are otherwise matched
                        // to one another.
                        int playRequestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = track.title;
                        Intent startIntent = new Intent(
                                "com.mivorio.dev686881.app884088.audio.action.PLAY", null, this,
                                AudioService.class);
                        startIntent.putExtra("com.mivorio.dev686881.app884088.extra.TRACK_INDEX",
                                which);
                        startIntent.putExtra("com.mivorio.dev686881.app884088.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            startIntent.putExtra("com.mivorio.dev686881.app884088.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        startIntent.putExtra("com.mivorio.dev686881.app884088.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio457080_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            startIntent.putExtra("com.mivorio.dev686881.app884088.extra.TITLE", trackTitle);
                        }

                        // A list built from the resources is saved nowhere else, so it is saved
                        // here for that load to find.
                        if (!playlistExpandable) {
                            savePlaylist();
                        }
                        // The load intent lets the service reload the saved playlist file by name,
                        // sent through its own PendingIntent with another fresh request code.
                        Intent loadIntent = Audio457080_PlaylistManager.createLoadIntent(this, PLAYLIST_JSON);
                        startIntent.putExtra("com.mivorio.dev686881.app884088.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, playRequestCode, startIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // action is started with the same URL, autoplay flag and PendingIntent
                            // as extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.url, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev686881.app884088.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev686881.app884088.extra.FROM_URI",
                                        track.url);
                                intent.putExtra(
                                        "com.mivorio.dev686881.app884088.extra.AUTOPLAY",
                                        true);
                                intent.putExtra(
                                        "com.mivorio.dev686881.app884088.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download only: same eligibility as group 11, but with no autoplay intent.
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(which);
                    if (track != null && track.isCacheable() && !track.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(track.url);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev686881.app884088.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev686881.app884088.extra.FROM_URI", track.url);
                            intent.putExtra("com.mivorio.dev686881.app884088.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound service; without it the selection is still reported
                // as handled.
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem track = this.playlist.getItem(which);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.url);
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both start the chosen track.
            case 15:
                playTrack(which);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the chosen row is the service's current track in
                // this same playlist; other rows do nothing.
                if (audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist())
                        && this.playlist.isIndexCurrent(which)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist())
                        && this.playlist.isIndexCurrent(which)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Restart: for the current track the service seeks to 0 and the cached download
                // progress is zeroed; for any other track only the progress record is zeroed,
                // provided the cache service is bound. The list is redrawn when either branch ran.
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist())
                            && this.playlist.isIndexCurrent(which)) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(
                                    this.playlist.getItemUrl(which), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(
                                this.playlist.getItemUrl(which), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // A bound cache service deletes the cached copy directly; otherwise the DELETE
                // action is started with the track URL.
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(which);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(track.url);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev686881.app884088.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev686881.app884088.extra.FROM_URI",
                                    track.url);
                            startService(intent);
                        }
                    }
                }
                break;
            // Unknown groups return super's answer; every handled group returns true, even when
            // its guards let nothing happen.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters here: controls are inflated before their buttons are looked up, the
        // recycler exists before the playlist is built, and saved state is restored before the
        // playlist source is chosen.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio457080_activity_title);
        ViewStub vs = findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from the music_controls
            // layout.
            vs.setInflatedId(View.NO_ID);
            // inflate returns the inflated view; if it gives none, the stub is hidden.
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The audio_main layout must contain the recycler, as it is used without a null check here
        // and in several handlers.
        recycler = findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // The accent color is read only while the index still has its initial -1.
        if (themeColorIndex == -1) {
            themeColorIndex = AppInfo.getAccentColor(this);
        }

        // true when the activity is restored with the info dialog showing or an info fetch under
        // way; loadPlaylist then gets a max age of 0 instead of the usual value.
        boolean backFromInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            backFromInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                backFromInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the PlaylistManager is not already loading or expanding, the playlist source is
        // chosen now; otherwise the pending broadcasts deliver the list, and only the refresh
        // animation is shown if an expand is running.
        if (!Audio457080_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio457080_track_types, R.array.Audio457080_track_files);
            if (playlistExpandable) {
                // The playlist arrives later through the PlaylistManager broadcasts.
                refreshNeeded = true;
                // 86400000 ms is 24 hours; on a fresh start both flags are false, so that value is
                // used, while a restore with the info dialog up passes 0.
                loadPlaylist(!showingTrackInfo && !backFromInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built directly from the four resource arrays, with
                // modes from preferences and the class name as its playlist id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = STORAGE_KEY;
                builder = builder.withResources(this,
                        R.array.Audio457080_track_files,
                        R.array.Audio457080_track_titles,
                        R.array.Audio457080_track_descriptions,
                        R.array.Audio457080_track_types);
                builder.expandMode = ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // With the manager busy, the expandable flag is recomputed only on a fresh start; a
            // restore keeps the saved value.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio457080_track_types, R.array.Audio457080_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio457080_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme derive the text color from the toolbar theme, until
        // onToolbarSwatchReady supplies a real one.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress spinner; managed dialogs are
        // created once, and onPrepareDialog fills them before each showing.
        if (id == 2) {
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so saved state and
                            // onPrepareDialog stop treating the dialog as shown.
                            showingTrackInfo = false;
                        }
                    }).
                            setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }).
                            create();
        } else if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the spinner cancels the fetch, forgets the item and removes the
                    // dialog, so the next showDialog(3) builds a fresh one.
                    if (currentInfoTask != null) {
                        currentInfoTask.cancel(true);
                        currentInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;

        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item is always shown on the toolbar with the share icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists, and a refresh animation requested
        // before the menu existed is started now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the info task means its onPostExecute is not delivered, so no dialog work is
        // attempted on the destroyed activity.
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // Repeat items count as processed only when a playlist exists; the shuffle items
                // below leave processed false, so the item is also offered to super.
                if (playlist != null) {
                    processed = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    processed = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    processed = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position and playback state, then asks the
                // PlaylistManager to expand the tracks again.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            }
            case R.id.share: {
                // Share text prefers the service's now-playing title (the no_track placeholder
                // excluded) plus the URL of a remote item. Without a service track it uses the
                // playlist's current item, and finally "listening to" followed by the app name.
                String status = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingTitle();
                    if (nowPlaying != null
                            && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += playingItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    status = formatListeningText(current);
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, AppInfo.getName(this, themeColorIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(shareIntent);
                processed = true;
                break;
            }
            default:
                break;
        }
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position, playback state and current track are written every time the activity
        // leaves the foreground.
        savePlaybackState();
        resumeFlag = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2 each section (heading, rule and text) is shown only when its string is
        // non-empty; dialog 3 starts the fetch for pendingItem.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = trackInfoView
                        .findViewById(R.id.title_text);
                if (text != null) {
                    String title = this.trackInfoTitle;
                    // An empty or missing title shows the track_has_no_title text rather than a
                    // blank line.
                    if (title != null && title.length() > 0) {
                        text.setText(title);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                View rule = trackInfoView.findViewById(R.id.artist_heading);
                View hline = trackInfoView.findViewById(R.id.artist_line);
                text = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                rule = trackInfoView.findViewById(R.id.album_heading);
                hline = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                rule = trackInfoView.findViewById(R.id.year_heading);
                hline = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                rule = trackInfoView.findViewById(R.id.shoutcast_heading);
                hline = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                rule = trackInfoView.findViewById(R.id.description_heading);
                hline = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new description text has been
                        // laid out; otherwise there would be nothing yet to scroll to.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            // No pending item, for example after a restore without one, means there is nothing to
            // fetch; a failure runnable is posted instead.
            if (item == null) {
                if (uiHandler != null) {
                    uiHandler.post(new Audio457080TrackInfoFailedRunnable(this));
                }
                return;
            }
            // Live streams fetch their HTML status page unless the URL matches lastBadHtml, in
            // which case empty metadata is shown at once.
            if (item.source.isLive()) {
                if (isNewBadHtml(item.url)) {
                    pendingItem = item;
                    HtmlFetchTask.StatusListener listener = new Audio457080TrackMetadataListener(this, item);
                    HtmlFetchTask task = new HtmlFetchTask(listener);
                    currentInfoTask = task;
                    task.execute(new String[]{item.url});
                } else {
                    TrackMetadata metadata = TrackMetadata.empty();
                    showTrackInfo(item, metadata);
                }
            } else {
                pendingItem = item;
                TrackInfoCallback listener = new Audio457080TrackInfoCallback(this, item);
                // Asset items are read from the app's assets through a file descriptor, prefixed
                // with the playlist folder when it has one; for folder "music" and url "a.mp3" the
                // path becomes "music/a.mp3". Other items are fetched by URL.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    currentInfoTask = task;
                    try {
                        String source = item.url;
                        String folder = playlist.folder;
                        String path = source;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + source;
                        }
                        // openFd throws IOException when the asset cannot be opened as a
                        // descriptor; the fetch state is then cleared and a runnable is posted to
                        // show the track without the extra info.
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        task.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException ioex) {
                        ioex.printStackTrace();
                        currentInfoTask = null;
                        pendingItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Audio457080TrackInfoRunnable(this, item));
                        }
                    }
                } else {
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    currentInfoTask = task;
                    task.execute(new String[]{item.url});
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is shown, the submenu entry matching the stored shuffle and repeat
        // modes is checked.
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.shuffle_mode_off;
                ShuffleMode mode = getShuffleMode();
                id = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound mode chosen in requestSoundPermission, so a grant sets
        // that sound type for the pending track. The pending values are cleared afterwards
        // whatever the outcome or code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload on restart: after an EXPANDED status the tracks are
        // expanded again, and after a SAVED one the file is loaded with the 24-hour max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio457080_PlaylistManager
                    .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being carried over a configuration change; onPause clears
        // the flag again.
        resumeFlag = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is reread on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound with the START action and BIND_AUTO_CREATE, which creates it
        // if it is not already running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev686881.app884088.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev686881.app884088.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Started as well as bound, so a download goes on after onStop unbinds.
            Intent cacheIntent = new Intent("com.mivorio.dev686881.app884088.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver field doubles as a registered flag: it is set once here and nulled in
        // onStop after unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev686881.app884088.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev686881.app884088.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev686881.app884088.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev686881.app884088.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev686881.app884088.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev686881.app884088.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev686881.app884088.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev686881.app884088.Audio457080.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev686881.app884088.Audio457080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev686881.app884088.Audio457080.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev686881.app884088.Audio457080.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev686881.app884088.Audio457080.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }
        // Controls are refreshed now; the connection callback refreshes them again once the
        // service is bound.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the PlaylistManager is already saving or
        // expanding.
        if (playlistExpandable && !Audio457080_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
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
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so setTrackTitle and updatePlaybackUi look them up again in the
        // next started period.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A swatch color of -1 leaves the controls bar background unchanged; the text color is
        // applied in every case.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsBar = findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyToolbarTheme(int textColor) {
        // With -1 the primary tint is a contrast color taken from the toolbar_theme style,
        // otherwise the given text color. The secondary tint is blended from that style and the
        // primary, and marks the inactive shuffle and repeat indicators.
        if (textColor == -1) {
            int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getContrastColor(ThemeUtils.loadThemeStyle(this, resId));
            }
        } else {
            primaryColor = textColor;
        }

        secondaryColor = primaryColor;
        int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.blendColor(ThemeUtils.loadThemeStyle(this, resId), primaryColor);
        }

        ImageView ivPlay = findViewById(R.id.play);
        if (ivPlay != null) {
            ivPlay.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView ivPause = findViewById(R.id.pause);
        if (ivPause != null) {
            ivPause.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        ImageView iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and the brackets if all are
     * empty. Remote items get their URL after a space; with no title only the URL is used. The
     * text is wrapped in listening_to, and is empty with neither title nor URL.
     */
    private String formatListeningText(AudioItem item) {
        String status = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    status = title + " (";
                    if (haveArtist) {
                        status += artist;
                        if (haveAlbum) {
                            status += ", " + album;
                        }
                        if (haveYear) {
                            status += ", " + year;
                        }
                    } else if (haveAlbum) {
                        status += album;
                        if (haveYear) {
                            status += ", " + year;
                        }
                    } else if (haveYear) {
                        status += year;
                    }
                    status += ")";
                } else {
                    status = title;
                }
                if (item.isRemote()) {
                    if (status.length() > 0) {
                        status += " ";
                    }
                    status += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    status = item.url;
                }
            }
        }
        return status.length() > 0 ? getString(R.string.listening_to, status) : "";
    }

    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String info;
        // The check compares by identity, so only the shared empty instance counts as having no
        // metadata.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A song title is appended after a blank line; for an item "Station" and song "Song A"
            // the title becomes "Station", an empty line, then "Song A".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // Stream metadata fills the shoutcast section with five lines: online status, current
            // and unique listeners, peak, maximum and bitrate.
            info = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            info = "";
        }
        trackInfoShoutcast = info;
        // Artist, album and year are blanked so values from an earlier track never show up in this
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a task callback: the fetch state is cleared at once, while the dialog
     * swap runs on the main thread through uiHandler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        currentInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The spinner is removed before the info dialog is shown, and scrolling
                    // restarts at the top for the new track.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    void clearInfoFields() {
        currentInfoTask = null;
        pendingItem = null;
    }

    void fillTrackInfoDialogFields() {
        trackInfoScrollY = 0;
    }

    void setMenuEnablings() {
        // Invalidating the menu makes onPrepareOptionsMenu run again and recheck the mode entries.
        supportInvalidateOptionsMenu();
    }

    private void updateRepeatIcon(RepeatMode mode) {
        // ONE_TRACK uses the repeat-one drawable, OFF and unknown modes use the plain drawable in
        // the dimmer tint, and ALL_TRACKS uses the plain drawable in the primary tint.
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps the current drawable and only switches to the primary tint.
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void setShuffleMode(ShuffleMode mode, String message) {
        // The mode is applied to the activity's playlist first, reshuffling it when turned on. The
        // service's list is then updated and reshuffled unless hasSameTracks reports it matches
        // this playlist.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist list = audioService != null ? audioService.getPlaylist()
                : null;
        if (list != null) {
            list.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist == null || !list.hasSameTracks(playlist)) {
                    list.shuffle();
                }
            }
        }
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIcon(mode);
        // commit writes synchronously, so getShuffleMode reads the new value at once; menu calls
        // pass a null message and show no toast.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(RepeatMode mode, String message) {
        // Repeat mode goes to the service, the playlist, the icon and the REPEAT_MODE preference,
        // in that order.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by its which argument; the back
        // key goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // The toast is created once with empty text and then reused with new text.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only when the service is playing this very playlist; exactly
        // one of play and pause is visible.
        if (playing) {
            if (isPlayingCurrentPlaylist()) {
                playing = true;
            } else {
                playing = false;
            }
        } else {
            playing = false;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewBadHtml(String url) {
        // A null URL counts as not new, so no fetch can start for it.
        return (url != null && !url.equals(lastBadHtml));
    }

    private boolean isCachedFileAvailable(String path) {
        // A bound cache service is needed to turn the cached file name into a path before the file
        // is checked on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setRingtoneFromTrack(int which, int ringtoneType) {
        // Setting a sound requires mounted external storage, refuses live streams and refuses a
        // ringtone on devices without telephony; otherwise SetRingtoneService receives the item,
        // folder and type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(which)) {
                    item = playlist.getItem(which);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev686881.app884088.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev686881.app884088.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev686881.app884088.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the saved state still holds the
        // latest title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types have names here; any other type throws, and callers
        // here pass only those three.
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * The PlaylistManager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter triggers an expand.
     */
    private void loadPlaylist(long maxAge) {
        // Start an IntentService for loading the saved playlist.
        Intent load = new Intent("com.mivorio.dev686881.app884088.Audio457080.PlaylistManager.action.LOAD", null,
                this, Audio457080_PlaylistManager.class);
        load.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME", PLAYLIST_JSON);
        load.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    private void expandPlaylist() {
        // Start an IntentService for expanding the track list into a playlist
        Intent expand = new Intent("com.mivorio.dev686881.app884088.Audio457080.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio457080_PlaylistManager.class);
        // An empty playlist carrying the modes, storage key and id is placed in the manager's
        // static slot for the expand to fill from the resource arrays, and is saved afterwards.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = STORAGE_KEY;
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio457080_PlaylistManager.setLoadedPlaylist(builder.build());
        expand.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio457080_track_files);
        expand.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio457080_track_titles);
        expand.putExtra(
                "com.mivorio.dev686881.app884088.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio457080_track_descriptions);
        expand.putExtra(
                "com.mivorio.dev686881.app884088.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio457080_track_types);
        expand.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME", PLAYLIST_JSON);
        expand.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expand);
        // The refresh animation starts here and stops on the EXPANDED broadcast or an
        // ERROR_EXPANDING error.
        updateRefreshMenu();
    }

    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }
        // The adapter is created on the first call and rebound to the new playlist afterwards; the
        // scroll position saved in listIndex is then restored.
        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio457080);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                // Autoplay starts only while the service is preparing, or paused on some other
                // playlist; with autoPlayTrack 2 and a service paused on another list, track 2
                // plays.
                if (audioService.isPreparing()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                if (audioService.isPreparing()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so the method returns before clearing autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    private void playTrack(final int which) {
        // The playlist's current index moves even when no item or service is available to play it.
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        // The item comes from the adapter, so without an adapter nothing plays.
        final AudioItem item = adapter != null ? adapter
                .getItem(which) : null;
        if (item != null && audioService != null) {
            // The service is given this playlist with autoplay-on-load off, and is then told to
            // play the chosen index.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev686881.app884088.extra.TRACK_INDEX", which);
            startService(intent);
            // Dropping the title view makes updatePlaybackUi look it up again and rewrite the
            // title for the new track.
            trackTitleView = null;
            // When unbound, the same intent is used to bind, and the connection callback refreshes
            // the UI later.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up afresh on each call, because onStop cleared it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only while the service plays this playlist; the bar's maximum
            // is the duration, and a position of -1 shows 0:00.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is written only when no title is shown yet or it is the
                    // no_track placeholder, so a newer broadcast text is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingTitle());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is reinstalled on every call; only user drags seek, and only while
                // the service plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // In every other case the controls reset: bar disabled, times 0:00, title no_track,
            // blinking stopped and the list redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved; RecyclerView.NO_POSITION, for example with an
            // empty list, is stored as 0.
            int scrollIndex = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == RecyclerView.NO_POSITION) {
                scrollIndex = 0;
            }
            // getPreferences uses a file private to this activity, separate from getPrefs, which
            // holds the modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", scrollIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shared file holding the PLAYLIST_MODE and REPEAT_MODE keys used by the mode getters and
        // setters.
        return getSharedPreferences("com.mivorio.dev686881.app884088.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Defaults to SEQUENTIAL when nothing is stored; valueOf throws
            // IllegalArgumentException for a stored name that is not a constant.
            mode = ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        // The fallbacks run only when no preferences object is available: first the playlist's
        // mode, then the service default, then SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getDefaultShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same pattern as getShuffleMode, with OFF as both the stored default and the last
            // fallback.
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getDefaultRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    private boolean isPlayingCurrentPlaylist() {
        // False whenever the service or playlist is missing; most UI updates and broadcast
        // handling depend on this check.
        return (audioService != null && playlist != null && playlist
                .isSamePlaylist(audioService.getPlaylist()));
    }

    // Carries the service's current track and state over to a newly loaded playlist
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The cache is invalidated before the comparisons below.
                Playlist.invalidateCache();
                // When the service already holds the activity's current list object, only the
                // playback state is copied; a service list of a different playlist leaves the
                // service untouched.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item; otherwise that item is searched in the new list, first as an item and
                    // then by URL. For example, index 3 pointing elsewhere and the item found at 5
                    // makes 5 current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, and it is handed to the service
                // with startIndex 0.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void savePlaylist() {
        Intent save = new Intent("com.mivorio.dev686881.app884088.Audio457080.PlaylistManager.action.SAVE", null, this,
                Audio457080_PlaylistManager.class);
        save.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME", PLAYLIST_JSON);
        // The playlist goes into the static slot before the service starts, because the manager
        // saves whatever that slot holds.
        Audio457080_PlaylistManager.setLoadedPlaylist(playlist);
        startService(save);
    }

    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            // Expanding the action view shows the refresh progress; with no menu item yet, the
            // request is kept for onCreateOptionsMenu.
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private boolean canWriteSettings() {
        boolean allowed;
        // From API 23 writing system settings needs the user's grant via Settings.System.canWrite;
        // earlier versions count as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        } else {
            allowed = true;
        }
        return allowed;
    }

    private void promptWriteSettings(int mode, int which) {
        // The request is stored before asking, so onActivityResult can resume it after the
        // settings screen returns with code 50.
        pendingRequestCode = mode;
        pendingTrackIndex = which;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev686881.app884088"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void requestSoundPermission(final int mode, int which) {
        // The pending values are stored first, because the rationale dialog and the permission
        // result read them later.
        pendingRequestCode = mode;
        pendingTrackIndex = which;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why the permission is needed.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the sound mode, so
                                        // onRequestPermissionsResult knows which sound to set.
                                        ActivityCompat.requestPermissions(Audio457080.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        mode);
            }
        } else {
            // With the permission already granted, the sound is set at once and the pending values
            // are cleared.
            switch (mode) {
                case 1:
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; otherwise the phone type must not
        // be PHONE_TYPE_NONE.
        return telManager == null
                || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Blinking stops only once the time view exists, and the time is then left visible rather
        // than mid-blink hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev686881.app884088.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev686881.app884088.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String msg = null;
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev686881.app884088.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("com.mivorio.dev686881.app884088.extra.STATE");
                intent.getIntExtra("com.mivorio.dev686881.app884088.extra.PLAYER_TYPE", 0);
                PlaybackState state = PlaybackState.valueOf(stateName);
                // Preparing shows the new title and resets progress; Stopped clears the title
                // unless it is no_track; Playing refreshes all controls, restarting the progress
                // loop; Paused starts blinking. The list is redrawn after any state change.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev686881.app884088.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek broadcast moves the bar and time text directly, without asking the
                // service.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra(
                            "com.mivorio.dev686881.app884088.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
            } else if ("com.mivorio.dev686881.app884088.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                msg = intent.getStringExtra("com.mivorio.dev686881.app884088.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, any other text is replaced by an
                // empty title unless no_track is already shown; for example, a stopped service
                // sending "Song A" over a shown "Song A" clears the title.
                if (msg != null && msg.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            msg = "";
                        }
                    }
                } else {
                    msg = getString(R.string.no_track);
                }
                setTrackTitle(msg);
            } else if ("com.mivorio.dev686881.app884088.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update here.
            } else if ("com.mivorio.dev686881.app884088.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title as it is.
                msg = intent.getStringExtra("com.mivorio.dev686881.app884088.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs on a background thread and reads the activity's fields directly, reconciling each
     * track's cache record with the files on disk and with current playback; the loops stop early
     * once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio457080 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean keepFiles = CacheSettings.keepCachedFiles();
                boolean autoDownload = CacheSettings.autoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With the service on another playlist, a placeholder item is used; the
                    // playing flag only matters together with samePlaylist.
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String url = track.url;
                        boolean playing = track.isSameTrack(playingItem);
                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(url);
                            // The downloaded flag survives only if files are kept and the file
                            // exists. A DOWNLOADED state without the flag is promoted when the
                            // file exists and reset to NONE otherwise.
                            if (item.downloaded) {
                                if (!(keepFiles && activity.isCachedFileAvailable(item.fileName))) {
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheState.DOWNLOADED) {
                                if (keepFiles && activity.isCachedFileAvailable(item.fileName)) {
                                    activity.audioCacheService
                                            .setItemDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheState state = item.state;
                            // Queued items start downloading when auto-download is on; a PLAYING
                            // or STREAMING state on any track other than the playing one becomes
                            // STOPPED.
                            if (autoDownload && state == CacheState.QUEUED) {
                                if (track.isCacheable() && !track.source.isLive()) {
                                    activity.audioCacheService.startDownload(track.url);
                                }
                            } else if ((state == CacheState.PLAYING
                                    || state == CacheState.STREAMING) && (!samePlaylist || !playing)) {
                                activity.audioCacheService.setItemStatus(
                                        url, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The playing track is marked STREAMING, PLAYING or PAUSED; when the
                        // service is neither playing nor paused it is skipped, and changed stays
                        // as it was.
                        if (samePlaylist && playing) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setItemStatus(url,
                                        activity.audioService.isStreaming() ? CacheState.STREAMING
                                                : CacheState.PLAYING);
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(url,
                                        CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, with no playback states
                    // touched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(url);
                                if (item.downloaded) {
                                    if (keepFiles && activity.isCachedFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                } else {
                                    if (item.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepFiles && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService
                                                .setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(url, CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn once, and only when something changed and the task was not
            // cancelled.
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev686881.app884088.Audio457080.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // list or holds the old one; false without a service, which keeps the handoff
                // below from running.
                boolean oldPlaylistQueued = !(audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio457080_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list takes the stored modes, is synced with the service, shown,
                    // and saved back so the saved file holds these modes.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylist();

                    if (oldPlaylistQueued) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Controls are refreshed, and blinking resumes if the service is paused on
                    // this playlist.
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev686881.app884088.Audio457080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the tracks are expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev686881.app884088.Audio457080.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean oldPlaylistQueued;
                if (audioService == null) {
                    oldPlaylistQueued = false;
                } else {
                    Playlist list = audioService.getPlaylist();
                    // Also computed before the replacement: a service with no list or the old one
                    // receives the expanded list.
                    oldPlaylistQueued = list == null || list.isSamePlaylist(playlist);
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio457080_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (oldPlaylistQueued) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops whether or not a list was delivered.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev686881.app884088.Audio457080.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist has been saved.
            } else if ("com.mivorio.dev686881.app884088.Audio457080.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name must match a PlaylistStatus constant; only ERROR_EXPANDING
                    // stops the refresh animation.
                    PlaylistStatus status = Enum.valueOf(
                            PlaylistStatus.class, statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
