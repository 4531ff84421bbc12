/*
 * Runs the Audio457080 screen against real AudioService and AudioCacheService instances, created
 * for each test and registered so the screen's bind calls reach them. Start intents the screen
 * issues are not delivered automatically. Helpers drain Robolectric's started-service queue,
 * forward AudioService intents by hand, then idle the main looper so broadcasts and posted work
 * reach the views. The tests cover the launcher entry, row and button playback, seeking, shuffle
 * and repeat modes kept in shared preferences, sharing, a playlist that is not ready, and a
 * download-then-play flow that outlives the screen.
 */
package com.mivorio.dev686881.app884088;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivorio.dev686881.app884088.AudioService.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio457080Test {
    private static final String P = "com.mivorio.dev686881.app884088.";
    private Application app;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audio457080> screen;
    private Audio457080 a;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Async tasks run on the calling thread, so their results are in place as soon as the call
        // that started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every data source reports a 100000 ms duration with no preparation delay; the tests
        // later expect this as "1:40" and as the seek bar maximum.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        bindable(P + "audio.action.START", audio.get());
        bindable(P + "AudioCache.action.START", cache.get());
    }

    /**
     * Registers the binder of the already-created service for the given action, so bindService
     * from the screen connects to this instance rather than to a new one.
     */
    private void bindable(String action, Service service) {
        Intent intent = new Intent(action, null, app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    @After
    public void tearDown() {
        // Tests that destroy the screen themselves set it to null, so it is not destroyed twice.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        audio.destroy();
        cache.destroy();
    }

    /**
     * Finds the package's launcher entry for Audio457080 and launches the screen with that intent,
     * then idles so bindings and first broadcasts settle.
     */
    private void start() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent launch = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(Audio457080.class.getName())) {
                launch = new Intent(main).setClassName(app, info.activityInfo.name);
            }
        }
        screen = Robolectric.buildActivity(Audio457080.class, launch).setup();
        a = screen.get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the intents the screen started to AudioService, as Android would. */
    private void tap(View view) {
        view.performClick();
        // Intents for any other service are taken off the queue and dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(AudioService.class.getName())) {
                audio.withIntent(i).startCommand(0, 1);
            }
        }
        idle();
    }

    private void click(int id) {
        tap(a.findViewById(id));
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return a.findViewById(id).getVisibility();
    }

    private RecyclerView list() {
        return (RecyclerView) a.findViewById(R.id.recycler);
    }

    private Menu menu() {
        // Invalidating the menu and idling rebuilds the toolbar menu, so its checked items show
        // the current modes.
        a.supportInvalidateOptionsMenu();
        idle();
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    private String share() {
        a.onOptionsItemSelected(menu().findItem(R.id.share));
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void launcherOpensScreenWithControlsListAndBoundServices() {
        start();
        assertEquals("Audio 457080", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        assertEquals("No track", text(R.id.track_title));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            rows.add(((TextView) list().getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        assertEquals(Arrays.asList("Silence", "Morning", "Live radio"), rows);
        // The playlist the screen hands to the service is identified by the activity's class name.
        assertEquals(Audio457080.class.getName(), audio.get().getPlaylist().id);
        // One connection goes to AudioService and one to AudioCacheService.
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        RecyclerView recycler = list();
        screen.pause().stop().destroy();
        screen = null;
        // The recycler is read before destroy; after destroy the screen has detached its adapter.
        assertEquals(null, recycler.getAdapter());
    }

    @Test
    public void rowPlayPauseNextFollowServiceBroadcasts() {
        start();
        // Tapping row 1 plays "Morning"; the service's broadcasts swap the play button for pause
        // and fill in the 1:40 total.
        tap(list().getChildAt(1));
        assertEquals("Morning", text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals("1:40", text(R.id.time_total));
        // Moving the clock on by 2000 ms advances the shadow player, and the screen's progress
        // updates show 2000 ms as "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        assertEquals(100000, bar.getMax());
        assertEquals(2000, bar.getProgress());
        assertEquals("0:02", text(R.id.time_current));
        // A user-made change to 50000 ms seeks the service, so its position reads 50 s.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50000, true);
        idle();
        assertEquals(50, audio.get().getPosition() / 1000);

        click(R.id.pause);
        assertEquals(PlaybackState.Paused, audio.get().getPlaybackState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // While paused, the elapsed time is hidden after 500 ms; playing again shows it and
        // resumes from the 50 s seek point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        click(R.id.play);
        assertEquals(PlaybackState.Playing, audio.get().getPlaybackState());
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertEquals(50, audio.get().getPosition() / 1000);
        // next moves from index 1 to index 2, "Live radio".
        click(R.id.next);
        assertEquals("Live radio", text(R.id.track_title));
        assertEquals(2, audio.get().getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatFromMenuAreShownKeptAndReadBackOnRestart() {
        start();
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        ImageView shuffle = (ImageView) a.findViewById(R.id.indicator_shuffle);
        ImageView play = (ImageView) a.findViewById(R.id.play);
        // With shuffle off, the shuffle indicator is tinted differently from the play button; once
        // shuffle is on, the test expects the two tints to match.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        Playlist list = audio.get().getPlaylist();
        // A shuffle can leave "Silence" first, so shuffle is selected until the order changes. The
        // cap of 30 tries keeps the test from looping forever.
        for (int n = 0; n < 30 && list.getItem(0).title.equals("Silence"); n++) {
            a.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        }
        idle();
        // The first row on screen must follow the shuffled playlist order.
        assertEquals(list.getItem(0).title, ((TextView) list().getChildAt(0).findViewById(R.id.title)).getText().toString());
        a.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
                ((ImageView) a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, list.repeatMode);
        // The modes are stored by name in the AudioActivity preferences file, which a new screen
        // reads back.
        SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

        // Tapping the repeat indicator moves from one track to all songs, and tapping the shuffle
        // indicator turns shuffle off; a toast announces each change.
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        screen.pause().stop().destroy();
        // The new screen must show the modes last chosen: shuffle off and repeat all.
        start();
        menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(
                ((ImageView) a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void prevWhileManagerStillLoadsToastsNoPlaylist() {
        // A stored manager status of LOADING makes the screen treat the playlist as not ready, so
        // no rows appear and prev only toasts.
        app.getSharedPreferences(P + "Audio457080.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        start();
        assertEquals(0, list().getChildCount());
        click(R.id.prev);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        assertFalse(audio.get().hasTrack());
    }

    @Test
    public void shareSendsAppNameOrWhatIsPlaying() {
        start();
        // With nothing playing, the shared text names the app; for a streamed track it adds the
        // stream URL after the title.
        assertEquals("Listening to " + a.getString(R.string.app_name), share());
        tap(list().getChildAt(2));
        assertEquals("Listening to Live radio http://localhost:8080/stream", share());
    }

    @Test
    public void downloadAndPlayOfARowPlaysItAfterTheScreenIsGone() throws Exception {
        start();
        // Long-pressing row 1 opens its menu; the entry is found by its group id 11, not by its
        // position.
        assertTrue(list().getChildAt(1).performLongClick());
        AlertDialog rowMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < rowMenu.getListView().getAdapter().getCount(); i++) {
            if (((MenuItem) rowMenu.getListView().getAdapter().getItem(i)).getGroupId() == 11) {
                shadowOf(rowMenu).clickOnItem(i);
            }
        }
        idle();
        // The screen and the service are both destroyed and a fresh AudioService is created, so
        // playback can only come from intents that outlived the screen.
        screen.pause().stop().destroy();
        screen = null;
        audio.destroy();
        audio = Robolectric.buildService(AudioService.class).create();
        PendingIntent autoplay = null;
        // Runs what was started as Android would; the download's end is its autoplay intent.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            String type = i.getComponent().getClassName();
            if (type.equals(FileDownloader.class.getName())) {
                autoplay = i.getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
            } else if (type.equals(AudioService.class.getName())) {
                audio.withIntent(i).startCommand(0, 1);
            } else if (type.equals(Audio457080_PlaylistManager.class.getName())) {
                Service manager = Robolectric.buildService(Audio457080_PlaylistManager.class, i).create().startCommand(0, 1).get();
                // The manager handles its intent on its own looper, held in mServiceLooper, which
                // must be idled for that work to finish.
                shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
            }
            // Autoplay is sent only once no other intent is waiting, as at the end of a download;
            // the intents it starts then feed the same loop.
            if (shadowOf(app).peekNextStartedService() == null && autoplay != null) {
                autoplay.send();
                autoplay = null;
            }
        }
        // The fresh service ends up playing "Morning", the row chosen before the screen closed.
        assertEquals("Morning", audio.get().getCurrentItem().title);
        assertTrue(audio.get().isPlaying());
    }
}
