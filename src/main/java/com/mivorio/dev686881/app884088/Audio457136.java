/*
 * Lists an audio playlist and controls its playback through a bound AudioService. The playlist is
 * either built from resource arrays or loaded and expanded by the Audio457136_PlaylistManager
 * service, which returns it through its static loaded-playlist holder plus a local broadcast
 * handled by PlaylistManagerReceiver. Service broadcasts and the playerConnection binding drive
 * refreshPlaybackUi, the seek bar and the play/pause buttons, but only while the service holds
 * this same list. Shuffle and repeat modes persist in a named preferences file. onStart binds and
 * registers receivers and onStop undoes both, so every service-dependent path must tolerate a null
 * audioService.
 */
package com.mivorio.dev686881.app884088;

import android.app.Activity;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and also the adapter's
 * track-click and context-menu callback, which is why refreshPlaylistAdapter passes this twice
 * when it creates the PlaylistAdapter.
 */
public class Audio457136 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnContextMenuCreateListener {
    /**
     * -1 marks the accent colour as not yet resolved; onCreate replaces -1 with
     * AppInfo.getAccentColor, and the resolved value is passed to AppInfo.getAppTitle when a share
     * message needs the app title as a fallback.
     */
    int accentColor = -1;
    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached with the "material" argument.
     */
    private static MivorioActivity.ParentReachability navigationHelper = new MivorioActivity.ParentReachability();
    /**
     * Mirrors the text last given to setTrackTitle, even when the title view is missing. Receivers
     * compare it with R.string.no_track to decide whether a stop should blank the title, and it
     * survives recreation under the "StatusText" key.
     */
    private String statusText;
    /**
     * pendingRingtoneType (1, 2 or 3) and pendingTrackIndex carry a ringtone request across a
     * permission dialog or the system settings screen. -1 means nothing is pending, and every
     * outcome path (grant, denial, cancel) resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten from PodcastPreferences in every onStart; the field default only holds before
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so a rapid run of mode changes replaces the visible text
     * instead of queuing a toast per tap.
     */
    private Toast toast = null;

    /**
     * Content view of dialog 2, inflated once in onCreateDialog. onPrepareDialog fills its rows
     * each time the dialog is shown, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * trackInfoScrollY and the track* strings below are the data dialog 2 displays. showTrackInfo
     * or the asset listener in onPrepareDialog fill them before showDialog(2), and they are saved
     * and restored so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * pendingItem is the track whose info is being fetched while progress dialog 3 shows;
     * pendingTask is the running fetch. Both are cleared when the result arrives, when dialog 3 is
     * cancelled and in onDestroy, and pendingItem is saved so a fetch can restart after
     * recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * URL of the last live stream whose metadata fetch failed. It is written from the fetch
     * callback, hence volatile, and isNewBadPage uses it so the same failing stream is not fetched
     * again.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager service instead of being built
     * directly. It picks the load path in onCreate, makes onStop save the playlist and makes
     * onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;

    /**
     * When true at bind or adapter refresh time, playback starts at track 0; it is consumed (set
     * false) at the point it is acted on. autoPlayTrack takes precedence over it.
     */
    private boolean startFromBeginning;

    /**
     * Set true when the non-configuration instance is retained and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    private int toolbarColor;
    /**
     * primaryColor tints active controls and disabledColor inactive ones (shuffle off, repeat
     * off). Both are recomputed by applyThemeColors and read by the icon updaters, so the icons
     * must be refreshed after the colours change.
     */
    private int primaryColor = 0xdfffffff;
    private int disabledColor = 0xdfffffff;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem is null until onCreateOptionsMenu runs or when the refresh action is
     * removed. progressRequested records a refresh-progress request made before the item existed;
     * needRefreshAction decides whether the item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressRequested;
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open or about to be shown. Its buttons and cancel listener clear it,
     * and onCreate uses it to pick the playlist max age.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist. onServiceConnected may replace it with the service's own instance
     * when both are the same list, after which both share one current index.
     */
    private Playlist playlist;
    /**
     * Obtained from the binder in onServiceConnected and nulled in onDestroy. It stays set after
     * onServiceDisconnected, which only clears serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheListener cacheListener;
    private AudioCacheService cacheService;
    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect; serviceBinding is
     * set as soon as bindService is called. onStart checks both so a bind still in flight is not
     * requested a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop so its background loop stops at the next isCancelled check.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Feature switches: each one gates both the context-menu entry and the handling of that entry
     * in onContextItemSelected; shareMenuEnabled gates the options-menu share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Resolved in onCreate; all three receivers are registered with it in onStart and unregistered
     * in onStop, so they only hear broadcasts from inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created on the thread that constructs the activity, so posting to it moves work from fetch
     * callbacks back onto the UI thread before dialogs or fields are touched.
     */
    private final Handler uiHandler = new Handler();

    /**
     * These views are looked up lazily and cached; onStop resets seekBar so the next lookup finds
     * the current view.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Each blinker tick flips the current-time view between visible and invisible, giving a
     * blinking clock while playback is paused. The tick does nothing until currentTimeView has
     * been looked up.
     */
    private boolean blinkVisible = false;
    private BlinkController blinker = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Cached title view. playTrackAt and onStop set it to null, and refreshPlaybackUi treats null
     * as a sign that the title must be re-read from the service.
     */
    private TextView trackTitleView;

    /**
     * Second step of setting a ringtone, after write-settings access. Without storage permission
     * it either explains first (rationale dialog) or requests at once, using the ringtone type as
     * the request code so onRequestPermissionsResult can map 1, 2 or 3 back to a ringtone kind.
     * With permission it calls setRingtone directly and clears the pending pair, since nothing is
     * left to resume.
     */
    private void handleStoragePermission(final int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Only the positive button continues to the system permission prompt;
                            // the negative button and any other result drop the pending request.
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio457136.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRingtoneType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing the rationale without a choice also abandons the request,
                            // so a later grant cannot act on a stale track index.
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Have permission.
            switch (ringtoneType) {
                // The internal codes map to RingtoneManager types: 1 ringtone, 2 notification
                // sound, 3 alarm. Any other code is ignored but still clears the pending pair
                // below.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because the request was completed synchronously in this call.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file. maxAge goes into the
     * MAX_AGE_MILLISECS extra; onCreate passes 0 when a track-info dialog is shown or being
     * restored and 86400000 otherwise. The outcome comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent(
            "com.mivorio.dev686881.app884088.Audio457136.PlaylistManager.action.LOAD", null,
            this, Audio457136_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME", "Audio457136_playlist.json");
        intent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog-2 fields for a live stream and shows the dialog. It may be called from a
     * fetch callback, so the pending state is cleared at once and the UI work is posted to
     * uiHandler. Artist, album and year are blanked, which makes onPrepareDialog hide those rows,
     * and trackInfoScrollY is reset so the dialog opens at the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    // Removes progress dialog 3 before dialog 2 appears; removeDialog also drops
                    // the cached instance, so the next showDialog(3) builds a fresh progress
                    // dialog.
                    removeDialog(3);
                    String summary = "";
                    // Both null and the shared TrackMetadata.empty() instance (compared by
                    // reference) count as no metadata; then only the item title is shown and the
                    // stream summary stays empty.
                    if ((info != null) && (info != TrackMetadata.empty())) {
                        String lineBreak = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // Five lines joined with the platform line separator: online or offline
                        // status (online != 0 means online), current and unique listeners, peak,
                        // max listeners and bitrate. The summary goes to trackShoutcast, which
                        // shows the stream section of dialog 2 because it is non-empty.
                        summary =
                            getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineBreak
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineBreak
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineBreak
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineBreak
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = summary;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadPage(item.url);
                }
            });
        }
    }

    void clearInfoFields() {
        pendingTask = null;
        pendingItem = null;
    }

    void fillTrackInfoDialogFields() {
        trackInfoScrollY = 0;
    }

    void setMenuEnablings() {
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor; SEQUENTIAL and any other
     * mode reset the shuffle drawable and tint it disabledColor. A missing button (layout without
     * controls) is skipped.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imgShuffle = findViewById(R.id.indicator_shuffle);
        if (imgShuffle != null) {
            switch (mode) {
                case SHUFFLE:
                    imgShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imgShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgShuffle.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imgShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgShuffle.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the screen's playlist first (shuffling it when turning shuffle on), then
     * to the service's playlist. The service list is shuffled separately only when hasSameItems
     * reports it differs from the screen's playlist, or when there is no screen playlist. The mode
     * is then persisted so getPlaylistMode returns it next time.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean doShuffle = false;
                if (playlist != null) {
                    doShuffle = !serviceList.hasSameTracks(playlist);
                } else {
                    doShuffle = true;
                }
                if (doShuffle) {
                    serviceList.shuffle();
                }
            }
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name()); // value to store
                // commit writes synchronously, so getPlaylistMode called right after this (for
                // example by onPrepareOptionsMenu) already sees the new value.
                editor.commit();
            }
        }

        // Callers from the options menu pass null, which changes the mode silently; the shuffle
        // button passes a message.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both
     * tinted primaryColor; OFF and any other mode use the plain drawable in disabledColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imgRepeat = findViewById(R.id.indicator_repeat);
        if (imgRepeat != null) {
            switch (mode) {
                case ONE_TRACK:
                    imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imgRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgRepeat.setColorFilter(ThemeUtils.resolveColor(Audio457136.this, R.attr.colorPrimary));
                    imgRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgRepeat.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgRepeat.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first so the running player honours it, then to the screen's
     * playlist, the icon and the preferences file read by getRepeatMode. A null or empty message
     * skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name()); // value to store
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The same response listener is passed to two builder calls, so the listener sees the clicked
     * button and must branch on it; the cancel listener covers back-press or outside-touch
     * dismissal, which fires no button.
     */
    private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener responseListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(confirmMessage)
                .setPositiveButton(android.R.string.ok, responseListener)
                .setNegativeButton(android.R.string.cancel, responseListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The requested state is ANDed with isCurrentPlaylistPlaying, so while the service plays
     * another playlist this screen always shows play. Exactly one of play and pause is visible;
     * the hidden one is GONE, so the pair occupies one slot.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isCurrentPlaylistPlaying();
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

    /**
     * True when the URL is non-null and is not the last one whose live-metadata fetch failed; a
     * null URL gives false. onPrepareDialog fetches only when this is true, so a stream that just
     * failed goes straight to the empty info dialog.
     */
    private boolean isNewBadPage(String currentPageUrl) {
        if (currentPageUrl != null) {
            return (!currentPageUrl.equals(lastBadHtml));
        }
        return false;
    }

    /**
     * False with no cache service or a null or empty path; otherwise the path is mapped through
     * getCachedPath and the file is checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * First step of setting a ringtone on API 23+ when the app cannot write system settings. The
     * track and type are stored, and on confirmation the system write-settings screen for this
     * package is opened with request code 50; onActivityResult then continues with
     * handleStoragePermission if access was granted.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev686881.app884088"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Null or empty text shows nothing. Otherwise the single cached toast gets the new text and is
     * shown again, replacing rather than stacking messages.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Audio457136.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up only on first use; a missing view makes this a no-op.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * -1 means no explicit colour: primaryColor becomes the contrast colour of the toolbar theme,
     * or keeps its current value if no toolbar theme is set. disabledColor starts equal to
     * primaryColor and is replaced by the theme blended with primaryColor when the theme exists.
     * The new colours are then applied to every control in the bar.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int theme = ThemeUtils.resolveThemeRes(Audio457136.this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getContrastColor(ThemeUtils.loadThemeStyle(Audio457136.this, theme));
            }
        } else {
            primaryColor = toolbarColor;
        }
        // Without a toolbar theme, active and inactive icons end up the same colour.
        disabledColor = primaryColor;
        {
            int theme = ThemeUtils.resolveThemeRes(Audio457136.this, R.attr.toolbar_theme);
            if (theme != 0) {
                disabledColor = ThemeUtils.blendColor(ThemeUtils.loadThemeStyle(Audio457136.this, theme), primaryColor);
            }
        }
        {
            ImageView img = findViewById(R.id.play);
            if (img != null) {
                img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView img = findViewById(R.id.pause);
            if (img != null) {
                img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView txt = findViewById(R.id.track_title);
            if (txt != null) {
                txt.setTextColor(primaryColor);
            }
        }
        {
            TextView txt = findViewById(R.id.time_current);
            if (txt != null) {
                txt.setTextColor(primaryColor);
            }
        }
        {
            ImageView img = findViewById(R.id.prev);
            if (img != null) {
                img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView img = findViewById(R.id.next);
            if (img != null) {
                img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            // Shuffle and repeat start in disabledColor; updateShuffleIcon and updateRepeatIcon
            // switch them to primaryColor when their mode is on.
            ImageView img = findViewById(R.id.indicator_shuffle);
            if (img != null) {
                img.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView img = findViewById(R.id.indicator_repeat);
            if (img != null) {
                img.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView txt = findViewById(R.id.time_total);
            if (txt != null) {
                txt.setTextColor(primaryColor);
            }
        }
    }

    /**
     * Needs mounted external storage, a playlist, a valid index and a non-live item. A ringtone
     * also needs a device with telephony, while notification and alarm sounds do not. When all
     * hold, the item, its folder and the type go to SetRingtoneService, whose result is broadcast
     * back; each failed check shows its own long toast instead.
     */
    private void setRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        // getRingtoneTypeName throws for anything but the three RingtoneManager
                        // types, so type must be one of those; all callers pass RingtoneManager
                        // constants.
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(Audio457136.this,
                            getString(R.string.unable_to_set_live_stream, typeName),
                            Toast.LENGTH_LONG)
                            .show();
                    } else if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(Audio457136.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev686881.app884088.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev686881.app884088.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev686881.app884088.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(Audio457136.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio457136.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio457136.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);

            Toast.makeText(Audio457136.this,
                getString(R.string.unable_to_set_no_external_storage, typeName),
                Toast.LENGTH_LONG)
                .show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the seek bar to 0 and the clock to "0:00", used when playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Makes position current in the screen's playlist and, when the adapter has an item there and
     * the service exists, hands the playlist to the service and sends a play intent for that
     * index. recyclerView must already exist. trackTitleView is cleared so the next
     * refreshPlaybackUi re-reads the title from the service. If not yet bound it binds and
     * onServiceConnected refreshes; otherwise the UI is refreshed now.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            // startIndex 0 and autoStart false keep the service from starting on its own; the
            // TRACK_INDEX extra alone chooses the track.
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);
            final Intent playIntent =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev686881.app884088.extra.TRACK_INDEX", position);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Every broadcast is ignored while the service's current playlist is not this screen's list,
     * so another screen's playback never moves this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev686881.app884088.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold an exact PlaybackState name; valueOf throws for a
                // missing or unknown one.
                String stateName = intent.getStringExtra("com.mivorio.dev686881.app884088.extra.STATE");
                intent.getIntExtra("com.mivorio.dev686881.app884088.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Playing reloads duration, position and the poller; Paused starts the
                    // blinking clock; Preparing shows the service title and rewinds the display;
                    // Stopped rewinds and may blank the title.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop only when it does not already read "no
                        // track", so that placeholder stays visible.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Repainting all rows lets the adapter show the new playing, paused or stopped
                // state on the affected row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev686881.app884088.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0, which resets both the bar and the
                    // clock.
                    int position = intent.getIntExtra("com.mivorio.dev686881.app884088.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev686881.app884088.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev686881.app884088.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" placeholder. Non-empty text is blanked when
                // the service is stopped and the title is not already the placeholder, so a
                // stopped player does not keep showing a stale track name.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev686881.app884088.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev686881.app884088.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a missing message leaves the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev686881.app884088.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions; neither action
     * changes activity state here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev686881.app884088.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev686881.app884088.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    // Hands the loaded playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist nothing happens. When the service holds a different
        // list (isSameList false) the method returns early and the service keeps playing its own
        // list. When it holds the same list as another object, the service's current track is
        // located in the new list, by item and then by URL, so playback does not jump. The
        // service's playback state is copied into the new list before the hand-over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.invalidateCache();
                // Callers assign the new list to playlist before calling, so this compares the
                // service's list with the new one by identity; when they are already one object
                // the index search is skipped.
                if (!serviceList.isSameAs(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int current = serviceList.getCurrentIndex();
                    // Example: the service list says index 3 but the service is really playing the
                    // track that sits at index 5 of the new list; indexOf returns 5 and that
                    // becomes the new current index. If neither lookup finds it, current stays -1
                    // and the new list keeps its own index.
                    if ((current == -1)
                            || !AudioItem.areSameTrack(serviceList.getItem(current), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            current = newPlaylist.indexOf(currentItem);
                            if (current == -1) {
                                current = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Routes playlist-manager results. LOADED and EXPANDED adopt the list the manager left in its
     * static holder, NOT_LOADED falls back to expanding from resources, and ERROR only matters for
     * a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev686881.app884088.Audio457136.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: true when a service exists and
                // either holds no playlist or holds the same list as the old one, meaning the
                // service should follow the newly loaded copy. With no service it is false.
                boolean useService = (audioService != null) ?
                        (((audioService.getPlaylist() != null) &&
                        (!audioService.getPlaylist().isSamePlaylist(playlist)))
                                ? false : true) : false;
                // The modes are read from preferences before adoption and written onto the new
                // list, so stored user choices override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio457136_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // The adopted list is written back to the playlist file straight away through
                    // the manager's SAVE action.
                    savePlaylist();
                    if (useService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshed after the hand-over so the seek bar and buttons reflect a service
                    // that may now hold this list; a paused service also restarts the blinking
                    // clock.
                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev686881.app884088.Audio457136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was available, so the playlist is rebuilt from the resource
                // arrays; the manager answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev686881.app884088.Audio457136.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean useService = (audioService != null ) ?
                        (((audioService.getPlaylist() != null) &&
                        (!audioService.getPlaylist().isSamePlaylist(playlist)))
                                ? false : true) : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio457136_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (useService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }
                hideRefreshButton();
            } else if ("com.mivorio.dev686881.app884088.Audio457136.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev686881.app884088.Audio457136.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be an exact PlaylistStatus name; only ERROR_EXPANDING has
                // an effect, ending the refresh progress.
                String statusStr = intent.getStringExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                    }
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
     * On connection the service reference is taken from the binder and the UI refreshed, with the
     * blinking clock started if it is paused on this list. Then the lists are reconciled: an empty
     * service gets this playlist; a service holding the same list becomes the source of truth and
     * its instance replaces ours in the field and the adapter. A service playing a different list
     * is left alone. Finally a pending autoplay request is consumed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // serviceRef.get() can yield null, which is why the steps below check audioService
            // again.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // An AutoPlayTrack index from the launching intent wins over startFromBeginning;
                // each is acted on once and then reset so a later reconnect does not restart
                // playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    playTrackAt(0);
                    startFromBeginning = false;
                }
            }
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Stores the cache service and passes it two data file names, one through
            // setCurrentCacheFile and one queued for loading.
            LocalBinder localBinder = (LocalBinder)binder;
            cacheService = (AudioCacheService) localBinder.serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentCacheFile("audio_cache.dat");
            cacheService.queueLoad("Audio457136_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio457136.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Polls the service once a second while it is playing and mirrors the position on the seek bar
     * and clock. A position of -1 shows "0:00". It stops re-posting itself as soon as isPlaying is
     * false; refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted through the seek bar, so the next tick runs on the UI thread.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns "audio_event": the lower-cased type name joined with "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with what the service is playing. The activity field must be set before execute, since
     * doInBackground dereferences it. It returns true when any record changed, and onPostExecute
     * then repaints the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio457136 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean refresh = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean keepDownloads = CacheSettings.keepCachedFiles();
                boolean autoDownload = CacheSettings.autoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service is playing another list, currentIsLoaded is false, so no
                    // item is treated as current below and PLAYING or STREAMING marks are all
                    // reset to STOPPED.
                    boolean currentIsLoaded =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = (currentIsLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.url;
                            boolean isCurrentTrack = item.isSameTrack(currentTrack);
                            if (activity.cacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A record marked downloaded is unmarked when downloads are not
                                // kept or the file has gone missing.
                                if (cacheItem.downloaded) {
                                    boolean exists = keepDownloads && activity.cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.cacheService.setItemDownloaded(fromUri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = keepDownloads && activity.cachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        activity.cacheService.setItemDownloaded(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items start downloading, but only
                                // cacheable non-live ones.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.startDownload(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // service's current track is stale and becomes STOPPED.
                                    if (!currentIsLoaded || !isCurrentTrack) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                            // The service's current track always gets STREAMING or PLAYING while
                            // it plays and PAUSED while it is paused; a stopped track keeps
                            // whatever the steps above left.
                            if (currentIsLoaded && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    refresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the download flags are reconciled; playback marks are
                    // left unchanged.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.url;
                            if (activity.cacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean exists = keepDownloads && activity.cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.cacheService.setItemDownloaded(fromUri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = keepDownloads && activity.cachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        activity.cacheService.setItemDownloaded(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }  else if (activity.playlist != null) {
                if (activity.cacheService != null) {
                }
            }
            return new Boolean(refresh);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast and unboxing hold.
            Boolean b = (Boolean)result;
            if (!isCancelled()) {
                if (b) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * After the base class handles the delayed ad load, the content ad is placed in
     * contentAdLayout, the same call onCreate makes.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    /**
     * displayRotation is recorded once in onCreate. autoPlayTrack comes from the launching
     * intent's "AutoPlayTrack" extra; -1 means no autoplay request.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Creates the adapter on first use, passing this as both track-click and context-menu
     * listener, or swaps the playlist into the existing one. The list is scrolled back to the row
     * saved by savePlaybackState. Returns early when the recycler view is not set up.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio457136));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's private file, separate from the named file getPrefs
        // returns; "listIndex" defaults to row 0.
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // Autoplay only proceeds while the service is starting, or paused on a different list,
            // so playback already running on this list is not restarted. The request is consumed
            // either way.
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || ((audioService.isPaused() && (! same)))) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;

                startFromBeginning = false;
            } else if (startFromBeginning) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || ((audioService.isPaused() && (! same)))) {
                    playTrackAt(0);
                }
                startFromBeginning = false;
            }
        }
    }

    /**
     * The stored name wins; with nothing stored the default is OFF. A stored name that is not a
     * RepeatMode constant makes valueOf throw. The playlist, service and OFF fallbacks apply only
     * when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName =
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getDefaultRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL; an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName =
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getDefaultShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, distinct from the
     * activity-private file used for scroll position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "com.mivorio.dev686881.app884088.AudioActivity",
            Context.MODE_PRIVATE
        );
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 (no row fully visible, for example an empty list) is stored as row 0 so the
            // scroll restore gets a valid position.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem); // value to store
                    if (playlist != null) {
                        // Playback state and current index are stored only when a playlist exists;
                        // the scroll row is always stored.
                        editor.putString("playerState", playlist.playbackState.name()); // value to store
                        editor.putInt("currentTrack", playlist.getCurrentIndex()); // value to store
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's current playlist is the same list as this screen's, whether
     * audio is running, paused or stopped; false without a service or a playlist. Most UI updates
     * are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        if ((audioService != null) && (playlist != null)) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Below API 23 write-settings access needs no runtime grant, so the answer is always true
     * there.
     */
    private boolean canWriteSettings(){
        boolean permission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = Settings.System.canWrite(this);
        }
        return permission;
    }

    /**
     * False only when a telephony manager exists and reports PHONE_TYPE_NONE; a missing manager is
     * treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeResId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeResId);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager's EXPAND action. A
     * builder carrying the key, current modes and class name is published in the manager's static
     * holder, and the resource array ids travel in the intent. SAVE_AFTER_EXPANDING makes the
     * manager save the result itself; the outcome arrives as PLAYLIST_EXPANDED or ERROR. The
     * refresh action then shows progress, or defers it until the menu exists.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev686881.app884088.Audio457136.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio457136_PlaylistManager.class
        );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio457136/playlist_884088_686881_457136";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio457136_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILES_RES_ID", R.array.Audio457136_track_files);
        intent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio457136_track_titles);
        intent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio457136_track_descriptions);
        intent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio457136_track_types);
        intent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME", "Audio457136_playlist.json");
        intent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshButton();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Each entry's item id is the track position and its group id the action, which is how
     * onContextItemSelected recovers both: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * An invalid position yields an empty menu. A null item gets a generic header and no info
     * entry but still gets the other actions.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, matching the check in setRingtone.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the return from the write-settings screen; its resultCode is not used,
        // access is re-checked instead. When granted and a request is pending, the flow continues
        // to the storage permission step; when refused the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    handleStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play hands this playlist to the service and plays its current index (0 with no playlist);
     * pause and stop send the matching service actions. Prev and next go to the service when it
     * holds this list, otherwise they only move the local cursor and repaint. Shuffle toggles
     * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, each with
     * a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent playIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev686881.app884088.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE 0 is sent for every play request from this screen, as in onStart
                    // and the cache autoplay intent.
                    playIntent.putExtra("com.mivorio.dev686881.app884088.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    // audioService is non-null here because isCurrentPlaylistPlaying returns false
                    // without it.
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio457136.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio457136.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id is the track position and -1 goes to the base class. Groups 1 to 3 need
     * write-settings access first on API 23+, then storage permission. Any recognised group that
     * does not return early breaks to the final return true, so the event is consumed even when
     * nothing was done; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem mi) {
        int pos = mi.getItemId();
        if (pos != -1) {
            switch (mi.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (canWriteSettings()) {
                                handleStoragePermission(1, pos);
                            } else {
                                requestWriteSettingsPermission(1, pos);
                            }
                        } else {
                            handleStoragePermission(1, pos);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (canWriteSettings()) {
                                handleStoragePermission(2, pos);
                            } else {
                                requestWriteSettingsPermission(2, pos);
                            }
                        } else {
                            handleStoragePermission(2, pos);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (canWriteSettings()) {
                                handleStoragePermission(3, pos);
                            } else {
                                requestWriteSettingsPermission(3, pos);
                            }
                        } else {
                            handleStoragePermission(3, pos);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // The share text is built from the chosen track; if it comes out empty the
                        // app title is used instead. A missing item or playlist shows a toast and
                        // shares nothing.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(pos);
                            if (item != null) {
                                String message = buildNowPlayingText(item);
                                if (message.length() == 0) {
                                    CharSequence appName =
                                        AppInfo.getName(this, this.accentColor);
                                    message = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(Audio457136.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio457136.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                // Stores the track and shows progress dialog 3; onPrepareDialog(3) reads
                // pendingItem and starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null) {
                            item.source.isLive();
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Download and then play: a play intent for the track (index, playlist id, manager
                // prefix, title, plus a pending intent that reloads the playlist file) is wrapped
                // in a PendingIntent and given to the cache service as the autoplay action. Live
                // or non-cacheable items are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);
                        if ((item != null) && (item.isCacheable()) && (! item.source.isLive())) {
                            // A fresh request code from RequestCodes.next() is used for each
                            // PendingIntent; PendingIntents whose intents match and share a
                            // request code would resolve to one existing instance.
                            int requestCode = RequestCodes.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = item.title;

                            Intent startAudioIntent = new Intent("com.mivorio.dev686881.app884088.audio.action.PLAY", null,
                                    this, AudioService.class);
                            startAudioIntent.putExtra("com.mivorio.dev686881.app884088.extra.TRACK_INDEX", pos);
                            startAudioIntent.putExtra("com.mivorio.dev686881.app884088.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                startAudioIntent.putExtra("com.mivorio.dev686881.app884088.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            startAudioIntent.putExtra(
                                    "com.mivorio.dev686881.app884088.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio457136_PlaylistManager.getActionPrefix()
                            );

                            if (title != null && !title.isEmpty()) {
                                startAudioIntent.putExtra("com.mivorio.dev686881.app884088.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio457136_PlaylistManager.createLoadIntent(
                                    Audio457136.this,
                                    "Audio457136_playlist.json"
                            );
                            startAudioIntent.putExtra(
                                    "com.mivorio.dev686881.app884088.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            Audio457136.this,
                                            RequestCodes.next(),
                                            loadIntent,
                                            0
                                    )
                            );
                            PendingIntent pendingIntent =
                                    PendingIntent.getService(
                                            Audio457136.this,
                                            requestCode,
                                            startAudioIntent,
                                            0
                                    );
                            if (pendingIntent != null) {
                                // Without a bound cache service the same request is sent as a
                                // DOWNLOAD intent with AUTOPLAY true, letting the service start
                                // first.
                                if (cacheService != null) {
                                    cacheService.download(item.url, false,
                                            true, pendingIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev686881.app884088.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.mivorio.dev686881.app884088.extra.FROM_URI", item.url);
                                    intent.putExtra("com.mivorio.dev686881.app884088.extra.AUTOPLAY", true);
                                    intent.putExtra(
                                            "com.mivorio.dev686881.app884088.extra.AUTOPLAY_INTENT",
                                            pendingIntent
                                    );
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(Audio457136.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                // Download only: the bound cache service is asked directly, otherwise a DOWNLOAD
                // intent with AUTOPLAY false is sent. Live or non-cacheable items are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);
                        if ((item != null) && (item.isCacheable()) && (! item.source.isLive())) {
                            if (cacheService != null) {
                                cacheService.startDownload(item.url);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev686881.app884088.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.mivorio.dev686881.app884088.extra.FROM_URI", item.url);
                                intent.putExtra("com.mivorio.dev686881.app884088.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one the event is still consumed
                // with no effect.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem item = playlist.getItem(pos);
                            if (item != null) {
                                cacheService.cancelDownload(item.url);
                                return true;
                            }
                        }
                    }
                    break;
                // Both groups start playback of the chosen track through playTrackAt.
                case 14:
                case 15:
                {
                    playTrackAt(pos);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                // Pauses only when the service holds this list and the chosen position is its
                // current track; otherwise the event is consumed with no effect.
                case 16:
                {
                    boolean same = false;
                    if ((audioService != null) && (playlist != null)) {
                        Playlist serviceList = audioService.getPlaylist();
                        same = playlist.isSamePlaylist(serviceList);
                        if (same) {
                            if (playlist.isIndexCurrent(pos)) {
                                audioService.startIndex = 0;
                                audioService.setPlayOnLoad(false);
                                final Intent pauseIntent =
                                        new Intent(
                                                audioService.getPauseAction(),
                                                null,
                                                this,
                                                audioService.getClass()
                                        );
                                startService(pauseIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
                // Stop counterpart of group 16, with the same conditions.
                case 17:
                {
                    boolean same = false;
                    if ((audioService != null) && (playlist != null)) {
                        Playlist serviceList = audioService.getPlaylist();
                        same = playlist.isSamePlaylist(serviceList);
                        if (same) {
                            if (playlist.isIndexCurrent(pos)) {
                                audioService.startIndex = 0;
                                audioService.setPlayOnLoad(false);
                                final Intent stopIntent =
                                        new Intent(
                                                audioService.getStopAction(),
                                                null,
                                                this,
                                                audioService.getClass()
                                        );
                                startService(stopIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
                // For the current track of this list the service seeks to 0 and the cached
                // download progress is reset; for any other track only the progress record is
                // reset. The list is repainted when anything changed.
                case 18:
                {
                    if ((audioService != null) && (playlist != null)) {
                        boolean refresh = false;
                        Playlist serviceList = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(serviceList) && playlist.isIndexCurrent(pos)) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setDownloadProgress(playlist.getItemUrl(pos), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setDownloadProgress(playlist.getItemUrl(pos), 0);
                            refresh = true;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;
                // Deletes the cached file through the bound cache service, or through a DELETE
                // intent to the cache service when it is not bound.
                case 19:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem item = playlist.getItem(pos);
                            if (item != null) {
                                cacheService.deleteCached(item.url);
                                return true;
                            }
                        } else {
                            AudioItem item = playlist.getItem(pos);
                            if (item != null) {
                                Intent intent = new Intent(
                                        "com.mivorio.dev686881.app884088.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.mivorio.dev686881.app884088.extra.FROM_URI",
                                        item.url);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(mi);
            }
            return true;
        }
        return super.onContextItemSelected(mi);
    }

    /**
     * -1 means no swatch colour, which leaves the control bar background alone. The accent colour
     * is passed to applyThemeColors as its colour, so an accent of -1 falls back to the
     * theme-derived contrast colour.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio457136_activity_title);
    }

    /**
     * The blinker may stop during its invisible phase, so the clock is forced visible afterwards;
     * nothing happens until the clock view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist to save is first published in the
     * manager's static holder. The outcome arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev686881.app884088.Audio457136.PlaylistManager.action.SAVE", null,
                this, Audio457136_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev686881.app884088.PlaylistManager.extra.FILENAME", "Audio457136_playlist.json");
        Audio457136_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds "title (artist, album, year)" from whichever of the three are present, then appends
     * the URL for named items; with no title the URL alone is used. Example: title "Song", artist
     * "A", no album, year "1999" gives "Song (A, 1999)"; album only gives "Song (Alb)". The result
     * is wrapped in the listening_to format string, and is empty with neither title nor URL.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                text = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else if ((item.url != null) && (item.url.length() > 0)) {
                text = item.url;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * With a service holding this list the bar is enabled, its maximum set to the duration,
     * position and total time shown ("0:00" for -1), the poller started while playing and a seek
     * listener installed. Otherwise everything is reset to "no track". The seek bar is looked up
     * every time because onStop clears the cached reference.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // status text exists or it is the placeholder, so now-playing or error text
                    // set by broadcasts is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Every refresh while playing posts another poller run; each run re-posts
                        // itself only while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act: they seek the service when this list is current and
                        // always move the clock so the label follows the thumb.
                        if (fromUser && (audioService != null)) {
                            if ((isCurrentPlaylistPlaying())) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Repaints the rows so none keeps showing a playing state when the service is not
                // on this list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is updated even if the view cannot be found, so the text is still saved and
     * restored with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The share entry becomes an always-visible action unless sharing is disabled. The refresh
     * entry is kept only when needRefreshAction is set, and if progress was requested before the
     * menu existed, updateRefreshButton is run now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRequested) {
                updateRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Repeat items need a playlist to count as handled. Shuffle items change the mode but leave
     * handled false, so the base class still sees them. Refresh saves scroll and playback state,
     * then rebuilds the playlist from resources. Anything not handled here goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio457136.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // The share text prefers the service's current track: its title (unless it is the
                // placeholder) plus the URL for named items. Without a service track the
                // playlist's current item is used, and an empty result falls back to the app
                // title.
                String message = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingTitle();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                        (!nowPlaying.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        message = buildNowPlayingText(currentItem);
                    }
                }
                if (message.length() == 0) {
                    CharSequence appName = AppInfo.getName(this, this.accentColor);
                    message = getString(R.string.listening_to, appName);
                }
                Intent shareIntent =
                        new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return handled;
    }

    /**
     * Checks the radio entries that match the stored modes each time the menu opens, so changes
     * made with the control-bar buttons show up in the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                int itemId = R.id.shuffle_mode_on;
                switch (mode) {
                    case SHUFFLE:
                        itemId = R.id.shuffle_mode_on;
                        break;
                    case SEQUENTIAL:
                        itemId = R.id.shuffle_mode_off;
                        break;
                }
                MenuItem modeItem = submenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                }
                MenuItem modeItem = submenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type set in handleStoragePermission. A grant completes the
     * pending ringtone for pendingTrackIndex; a denial drops it silently. The pending pair is
     * cleared after every code, including ones passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the refresh item exists it is updated at once and nothing stays pending; otherwise
     * progressRequested records that onCreateOptionsMenu must call this again once the item
     * exists.
     */
    private void updateRefreshButton() {
        boolean progress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progress = false;
        }
        progressRequested = progress;
    }

    /**
     * Counterpart of updateRefreshButton; it always clears the pending request, so a later-created
     * menu does not show progress.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRequested = false;
    }

    /**
     * Cancels any running track-info fetch so its callback does not act on a destroyed activity,
     * and drops the service reference. Unbinding is done in onStop, not here.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control bar, wires the buttons to onClick and sets up the recycler view. Saved
     * dialog, status and refresh flags are restored and the autoplay index is read from the
     * launching intent. The playlist is then either requested from the manager (expandable lists)
     * or built directly from resource arrays. When the manager is already busy only the flags are
     * recomputed, and its result arrives later through the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio457136_activity_title);
        {
            ViewStub stub = findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                // An inflated id of NO_ID makes the inflated bar keep the id from its own layout
                // instead of taking one from the stub.
                stub.setInflatedId(View.NO_ID);
                View inflated = stub.inflate();
                // If inflation yields nothing the stub is hidden so no empty space is left.
                if (inflated == null) {
                    stub.setVisibility(View.GONE);
                }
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

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; later methods use recyclerView without null
        // checks.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        String status = null;
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match those written in onSaveInstanceState; a restored pendingItem means a
            // track-info fetch was in progress, which onPrepareDialog(3) restarts.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            status = savedInstanceState.getString("StatusText");
            // The title view is refreshed only when a status was saved, so a fresh start keeps the
            // layout's default until playback state arrives.
            if (status != null) {
                setTrackTitle(status);
            }
            progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromBeginning = false;

        // A load already running in the manager is not started twice.
        if (!Audio457136_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio457136_track_types,
                    R.array.Audio457136_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // When a track-info dialog is being shown or restored the max age is 0, otherwise
                // 86400000.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with the stored modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio457136/playlist_884088_686881_457136";

                builder = builder.withResources(this,
                        R.array.Audio457136_track_files,
                        R.array.Audio457136_track_titles,
                        R.array.Audio457136_track_descriptions,
                        R.array.Audio457136_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();

                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandability is recomputed; after recreation the saved flags
            // are kept. An expansion in progress shows refresh progress straight away.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio457136_track_types,
                        R.array.Audio457136_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio457136_PlaylistManager.isExpanding(this)) {
                updateRefreshButton();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        {
            LinearLayout layout = findViewById(R.id.contentAdLayout);
            AdManager.loadBanner(this, layout);
        }

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Colours are first derived from the theme; onToolbarSwatchReady can later replace them.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
      // Dialog 2 is built once around trackInfoView and refilled by onPrepareDialog on every show;
      // its button and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress
      // dialog whose cancel aborts the running fetch.
      switch (id) {
          case 2:
              trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
              return new AlertDialog.Builder(this)
                      .setTitle(R.string.audio_context_menu_track_info)
                      .setView(trackInfoView)
                      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int whichButton) {
                              showingTrackInfo = false;
                          }
                      })
                      .setOnCancelListener(new DialogInterface.OnCancelListener() {
                          public void onCancel(DialogInterface dialog) {
                              showingTrackInfo = false;
                          }
                      })
                      .create();
          case 3:
              ProgressDialog progressDialog = new ProgressDialog(this);
              progressDialog.setMessage(getString(R.string.getting_track_info));
              progressDialog.setIndeterminate(true);
              progressDialog.setOnCancelListener(
                      new DialogInterface.OnCancelListener() {
                          @Override
                          public void onCancel(DialogInterface dialog) {
                              // Cancel only acts while a fetch is running; removeDialog drops the
                              // instance so the next request builds a new one.
                              if (pendingTask != null) {
                                  pendingTask.cancel(true);
                                  pendingTask = null;
                                  pendingItem = null;
                                  removeDialog(3);
                              }
                          }
                      }
              );
              return progressDialog;
      }
      return super.onCreateDialog(id);
    }

    /**
     * For dialog 2 each section is shown only when its field is non-empty, and the title falls
     * back to a placeholder. For dialog 3 the fetch for pendingItem starts here, so showing dialog
     * 3 is what triggers loading track info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Filling only happens while showingTrackInfo is set, so a dialog already closed
                // by its button is not refilled.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String titleText = trackTitle;
                        if ((titleText != null) && (titleText.length() > 0)) {
                        } else {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(titleText);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescription != null) && (trackDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out its
                                // content; scrolling earlier would be clamped to an unmeasured
                                // view.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams are fetched with HtmlFetchTask unless this URL failed last
                    // time. A failure records the URL in lastBadHtml and still shows the dialog
                    // with empty metadata, and a repeat request for that URL skips the fetch.
                    if (item.source.isLive()) {
                        if (isNewBadPage(item.url)) {
                            pendingItem = item;
                            HtmlFetchTask.StatusListener listener = new Audio457136TrackMetadataListener(this, item);
                            HtmlFetchTask task = new HtmlFetchTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Non-live tracks read embedded tags. The callback clears the pending
                        // state and posts to the UI thread, where the tag data is merged: title
                        // gets the tag title appended after a blank line unless composerInTitle is
                        // set, and the artist line uses artist, then composer, then
                        // composerInTitle.
                        TrackInfoCallback listener = new Audio457136TrackInfoCallback(this, item);
                        // Bundled assets are opened with the playlist folder as prefix, for
                        // example folder "music" and URL "a.mp3" give "music/a.mp3"; other items
                        // are read remotely by RemoteInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String url = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                String filename = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException io) {
                                io.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio457136TrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // Dialog 3 shown with no pending item, for example restored without one, is
                    // simply removed.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio457136TrackInfoFailedRunnable(this));
                    }
                }
                break;

        }
    }

    /**
     * Scroll row, playback state and current index are saved every time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Writes every key onCreate reads back. The dialog scroll offset is read from the live view
     * only while the info dialog is showing, otherwise no offset is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRequested);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * An expandable playlist is saved unless the manager is already saving. The cache sync is
     * cancelled, the service unbound and all receivers unregistered, so no broadcast reaches a
     * stopped screen. Cached title and seek views are dropped so onStart finds fresh ones, and
     * refresh progress is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (! Audio457136_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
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
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Re-reads the player type, binds the audio service with a START intent unless a bind is done
     * or in flight, and registers the three receivers dropped in onStop. The closing refresh
     * usually runs before the binding completes, showing the no-track state until
     * onServiceConnected refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound) {
            if (! serviceBinding) {
                serviceBinding = true;
                final Intent playerIntent =
                    new Intent(
                            "com.mivorio.dev686881.app884088.audio.action.START",
                            null,
                            this,
                            AudioService.class
                    );
                playerIntent.putExtra(
                        "com.mivorio.dev686881.app884088.extra.PLAYER_TYPE",
                        0
                );
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (! cacheBound) {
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
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev686881.app884088.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev686881.app884088.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev686881.app884088.Audio457136.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev686881.app884088.Audio457136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev686881.app884088.Audio457136.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev686881.app884088.Audio457136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev686881.app884088.Audio457136.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists react: a manager status of EXPANDED re-expands from resources,
     * SAVED reloads the saved file with max age 86400000, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio457136_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    private static boolean enabled = true;

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    /**
     * Marks that a configuration change is retaining this instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Negative positions, such as a row no longer bound to the adapter, are ignored; any other
     * position starts playback through playTrackAt.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }
}
