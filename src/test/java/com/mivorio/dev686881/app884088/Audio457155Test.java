/*
 * Drives the Audio457155 screen end to end under Robolectric against the real AudioService and
 * AudioCacheService. setUp starts a loopback HTTP server on port 8080 and creates both services.
 * It then registers their binders so the screen's binds reach those same instances, and the screen
 * is opened through its launcher entry. runServices pumps every looper and runs each service
 * intent the app queued, recording it in started so tests can check the playlist manager's actions
 * and the ringtone service's extras. tearDown clears the loaded playlist and the cache
 * registration through static calls so one test's state does not reach the next.
 */
package com.mivorio.dev686881.app884088;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio457155 opened from its launcher entry, talking to the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio457155Test {
    /**
     * Prefix shared by the app's action and extra names, used to build and strip them.
     */
    private static final String P = "com.mivorio.dev686881.app884088.";
    /**
     * URL of the row at position 1; the cache tests look it up after acting on that row.
     */
    private static final String NIGHT = "http://localhost:8080/Audio457155/night.mp3";
    /**
     * 4000 zero bytes served for every path not ending in .m3u; downloaded files are compared
     * against it byte for byte.
     */
    private static final byte[] AUDIO = new byte[4000];
    /**
     * Two entries, one relative and one absolute; after expansion they are expected as the rows
     * Dawn and Dusk, bringing the list from 3 to 5 rows.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:61,Dawn\ndawn.mp3\n#EXTINF:62,Dusk\nhttp://localhost:8080/Audio457155/dusk.mp3\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audio457155> controller;
    private Audio457155 activity;
    /**
     * Intents runServices actually started, in order; bind intents are left out.
     */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run inline when executed, so their results are ready as soon as the loopers
        // are idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The port is fixed because the playlist URLs name it, so a server still closing from an
        // earlier test is waited out. Attempts continue while i is 0 to 120, 500 ms apart, and the
        // BindException at i = 121 is rethrown, roughly a minute in all.
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
            } catch (BindException e) {
                if (i > 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        server.createContext("/", exchange -> {
            // Choice by path suffix: any .m3u request gets the playlist text, anything else the
            // audio bytes.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".m3u") ? M3U.getBytes("UTF-8") : AUDIO;
            // Identity comparison with AUDIO picks the MIME type matching the body chosen above.
            exchange.getResponseHeaders().add("Content-Type", body == AUDIO ? "audio/mpeg" : "audio/x-mpegurl");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Created before launch so the screen's binds connect to these instances and not to fresh
        // ones.
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Bind intents carry actions ending in action.START, which runServices uses to tell binds
        // from starts.
        bindTo(new Intent(P + "audio.action.START", null, app, AudioService.class), audio.get());
        bindTo(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class), cache.get());
    }

    /**
     * Makes a bind with an equal intent deliver this service's own binder, so the screen and the
     * test share one instance.
     */
    private void bindTo(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    @After
    public void tearDown() {
        // Null when the test never launched the screen; otherwise the screen is taken down before
        // its services.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        audio.destroy();
        cache.destroy();
        server.stop(0);
        Audio457155_PlaylistManager.setLoadedPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Starts the screen the way the launcher does. */
    private void launch() {
        // Queries the launcher entries of this package and keeps the one naming Audio457155, so
        // the screen starts from the same intent the launcher would send.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent intent = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(Audio457155.class.getName())) {
                intent = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        assertNotNull("no launcher entry", intent);
        // setup() runs create, start, postCreate, resume and visible, leaving the screen resumed.
        controller = Robolectric.buildActivity(Audio457155.class, intent).setup();
        activity = controller.get();
    }

    /** Runs each service started so far as Android would (the bound ones in place), noting its intent. */
    private void runServices() throws Exception {
        // Each pass idles every looper so posted work and service replies run, then takes the next
        // queued start. It returns only once no start is left, so services started by other
        // services are run too.
        while (true) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            // Idled again so messages that the other loopers posted to the main thread run before
            // the queue is checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (intent.getAction() != null && intent.getAction().endsWith("action.START")) {
                continue; // a bind, not a start
            }
            started.add(intent);
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // The two bound services reuse their controllers so the command reaches the instance
            // the screen is bound to; any other service gets a new instance for each start.
            if (type == AudioCacheService.class) {
                cache.withIntent(intent).startCommand(0, 1);
            } else if (type == AudioService.class) {
                audio.withIntent(intent).startCommand(0, 1);
            } else {
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
        }
    }

    /**
     * First recorded start of the given service class, or null if it was never started.
     */
    private Intent startedOf(Class<?> type) {
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Actions the playlist manager received, in order, with the shared prefix removed so only the
     * last word such as LOAD remains.
     */
    private List<String> askedOfManager() {
        List<String> asked = new ArrayList<>();
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(Audio457155_PlaylistManager.class.getName())) {
                asked.add(intent.getAction().substring((P + "Audio457155.PlaylistManager.action.").length()));
            }
        }
        return asked;
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measuring and laying out at 480 by 2000 creates the row view holders; without it
        // findViewHolderForAdapterPosition finds none.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** Long-presses a row and picks the context menu entry of the given group, as a user does. */
    private void chooseFromRowMenu(int row, int group) {
        // Clicks the first menu entry whose group matches, after checking that its item id equals
        // the row, and idles the main looper so the choice is handled. It fails if no entry has
        // that group.
        View view = list().findViewHolderForAdapterPosition(row).itemView;
        assertTrue(view.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) menu.getListView().getAdapter().getItem(i);
            if (item.getGroupId() == group) {
                assertEquals(row, item.getItemId());
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no group " + group + " in the menu of row " + row);
    }

    /**
     * Clicks a button of the latest support-library dialog and lets the main looper handle the
     * click.
     */
    private static void press(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED stands for a refused write-settings grant, MODE_ALLOWED for a given one,
        // checked against this app's uid and package.
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void launcherOpensTheScreenAndTheManagerExpandsTheRemotePlaylist() throws Exception {
        launch();

        assertEquals(activity.getString(R.string.Audio457155_activity_title),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(activity.findViewById(R.id.music_controls) instanceof LinearLayout);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(activity.getString(R.string.no_track), text(activity.findViewById(R.id.music_controls), R.id.track_title));
        // No adapter exists until the services have run and the manager has answered.
        assertNull("empty until the manager answers", list().getAdapter());

        runServices();

        // A first start loads and then expands the remote playlist, which writes the saved JSON
        // file checked next.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), askedOfManager());
        assertTrue("saved after expanding", app.getFileStreamPath("Audio457155_playlist.json").exists());
        RecyclerView list = list();
        // 3 rows plus the 2 entries of the served M3U give 5 rows.
        assertEquals(5, list.getAdapter().getItemCount());
        String[] titles = new String[5];
        for (int i = 0; i < 5; i++) {
            titles[i] = text(list.findViewHolderForAdapterPosition(i).itemView, R.id.title);
        }
        assertArrayEquals(new String[] {"Silence", "Night", "Live radio", "Dawn", "Dusk"}, titles);
        // Row 3 comes from the M3U, so it carries the description given to expanded entries.
        assertEquals("From the server's playlist", text(list.findViewHolderForAdapterPosition(3).itemView, R.id.description));
        assertNotNull("the service got the list", audio.get().getPlaylist());
        assertEquals(5, audio.get().getPlaylist().size());

        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // Shuffles up to 30 times until the first row is no longer Silence, then checks that the
        // laid-out rows follow the adapter's new order. If all 30 shuffles keep Silence first, the
        // check still compares against the adapter.
        for (int n = 0; n < 30 && adapter.getItem(0).title.equals("Silence"); n++) {
            ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.shuffle_mode_on, 0);
        }
        // Laid out again so the view holders are rebound after the shuffle.
        list = list();
        for (int i = 0; i < 5; i++) {
            assertEquals(adapter.getItem(i).title, text(list.findViewHolderForAdapterPosition(i).itemView, R.id.title));
        }
    }

    @Test
    public void aLookupOfTheBundledAssetRestoredBeforeTheManagerAnswersShowsTheTrackAlone() throws Exception {
        launch();
        runServices();
        // From here AsyncTasks are accepted but never run, so work queued after the recreate stays
        // pending and the manager does not answer.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        chooseFromRowMenu(0, 6);
        controller.recreate();
        activity = controller.get();
        // The dialog is expected to show the title of row 0, restored across the recreate although
        // no playlist reply has arrived.
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Silence", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void aSecondStartTakesTheSavedListWithoutExpanding() throws Exception {
        launch();
        runServices();
        // Tearing the first screen down and running the services lets any work its destroy queued
        // finish, so the list is written before the second start.
        controller.pause().stop().destroy();
        runServices();
        // Cleared so only the second launch's manager actions are compared.
        started.clear();

        launch();
        runServices();

        // With a saved list present the manager loads and saves instead of expanding again.
        assertEquals(Arrays.asList("LOAD", "SAVE"), askedOfManager());
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Dusk", text(list().findViewHolderForAdapterPosition(4).itemView, R.id.title));
    }

    @Test
    public void ringtoneGoesThroughBothPermissionsAndTheServiceSetsIt() throws Exception {
        // Starting with write-settings refused makes the screen first ask for that grant.
        allowWriteSettings(false);
        launch();
        runServices();
        ShadowActivity screen = shadowOf(activity);

        chooseFromRowMenu(0, 1);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the system write-settings page for this package, for a result.
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

        allowWriteSettings(true);
        // The grant is given before the result arrives, so the screen goes on to ask for storage
        // permission with request code 1. No service starts yet.
        screen.receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, screen.getLastRequestedPermission().requestedPermissions);
        assertEquals(1, screen.getLastRequestedPermission().requestCode);
        assertNull(shadowOf(app).peekNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reporting the storage grant lets the screen start the ringtone service for row 0.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        runServices();

        Intent set = startedOf(SetRingtoneService.class);
        assertEquals("Silence", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio457155", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        // The default ringtone URI must point at a media row whose title is the chosen track.
        try (Cursor tone = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE),
                new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
            assertTrue(tone.moveToFirst());
            assertEquals("Silence", tone.getString(0));
        }
    }

    @Test
    public void withPermissionsTheSoundIsSetAtOnceButALiveStreamIsRefused() throws Exception {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        runServices();

        // Row 2 is the live stream, which the screen refuses with a toast and no service start.
        chooseFromRowMenu(2, 3);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        runServices();
        assertNull(startedOf(SetRingtoneService.class));

        chooseFromRowMenu(0, 2);
        runServices();
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                startedOf(SetRingtoneService.class).getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void decliningWriteSettingsDropsTheRequest() throws Exception {
        allowWriteSettings(false);
        launch();
        runServices();

        chooseFromRowMenu(0, 2);
        // The negative button must start no settings page.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        allowWriteSettings(true);
        // A later result with request code 50 and RESULT_OK must not lead to a storage permission
        // request.
        shadowOf(activity).callOnActivityResult(50, android.app.Activity.RESULT_OK, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void rowDownloadFillsTheCacheAndRowDeleteEmptiesIt() throws Exception {
        launch();
        runServices();

        // After this entry on row 1 the cache must hold the served bytes under the Night URL.
        chooseFromRowMenu(1, 12);
        runServices();
        String path = cache.get().getCachedPath(NIGHT);
        assertTrue(cache.get().isCached(NIGHT));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));

        // After this entry on the same row the cached file and its record must both be gone.
        chooseFromRowMenu(1, 19);
        runServices();
        assertFalse(new File(path).exists());
        assertFalse(cache.get().isCached(NIGHT));
    }

    @Test
    public void onReturnTheScreenKeepsAPresentDownloadAndDropsOneWhoseFileIsGone() throws Exception {
        launch();
        runServices();
        chooseFromRowMenu(1, 12);
        runServices();

        // Returning to the screen must keep a download whose file is still on disk.
        controller.pause().stop().restart().start().resume();
        runServices();
        assertTrue(cache.get().isCached(NIGHT));

        // Once the file is deleted behind the cache's back, the next return must drop its record.
        assertTrue(new File(cache.get().getCachedPath(NIGHT)).delete());
        controller.pause().stop().restart().start().resume();
        runServices();
        assertFalse(cache.get().isCached(NIGHT));
    }
}
