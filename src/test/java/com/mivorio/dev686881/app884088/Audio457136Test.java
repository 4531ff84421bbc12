/*
 * Launches Audio457136 through its launcher intent, with real AudioService and AudioCacheService
 * instances bound. An HttpServer on localhost port 8080 serves a playlist, a status page and dummy
 * track bodies. Start intents for Audio457136_PlaylistManager are run by hand in runManager, each
 * on a fresh service instance, until the screen starts nothing more. The tests check rows, track
 * info dialogs opened from the context menu, share intents and the refresh action, and use
 * requests to see which paths the app fetched.
 */
package com.mivorio.dev686881.app884088;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Audio457136 as Android starts it, with the real services bound and tracks served on localhost:8080. */
@RunWith(RobolectricTestRunner.class)
public class Audio457136Test {
    private static final String X = "com.mivorio.dev686881.app884088.";
    private static final String SERVER = "http://localhost:8080/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server handles requests on its own threads, so requested paths go into a concurrent list
     * that the test thread can read.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Holds every intent runManager drains, including those for other services, for later checks.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Body for /7.html; a test sets it empty to make the server answer 404.
     */
    private String statusPage = "<html><body>5,1,12,100,4,128,Band - Song</body></html>";
    private HttpServer server;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audio457136> controller;
    private Audio457136 activity;

    @Before
    public void setUp() throws Exception {
        server = serve();
        // Clears the playlist manager's statically held playlist, so none carries over from an
        // earlier test.
        Audio457136_PlaylistManager.setLoadedPlaylist(null);
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        bind(audio.get(), X + "audio.action.START");
        bind(cache.get(), X + "AudioCache.action.START");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent launch = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(Audio457136.class.getName())) {
                launch = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        controller = Robolectric.buildActivity(Audio457136.class, launch).setup();
        activity = controller.get();
        // Runs the manager work that launch triggered, so the list is expanded before any test
        // starts.
        runManager();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Drops the file descriptor transform and other DataSource state a test may have set.
        DataSource.reset();
        controller.pause().stop().destroy();
        audio.destroy();
        cache.destroy();
    }

    private HttpServer serve() throws Exception {
        // Port 8080 may still be held, for example by the previous test's server. Each
        // BindException waits 200 ms and retries, and the 101st failure is rethrown.
        for (int attempt = 0; ; attempt++) {
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
                s.createContext("/", exchange -> {
                    String path = exchange.getRequestURI().getPath();
                    requests.add(path);
                    // The m3u answer adds one 60 s entry, "Dawn", with a relative file name; any
                    // other path gets the bytes "ID3".
                    String body = path.equals("/Audio457136/more.m3u") ? "#EXTM3U\n#EXTINF:60,Dawn\ndawn.mp3\n"
                            : path.equals("/7.html") ? statusPage : "ID3";
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    // An empty body is answered with 404 and length -1, which tells HttpServer
                    // that no body follows.
                    exchange.sendResponseHeaders(body.isEmpty() ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
                    exchange.getResponseBody().write(bytes);
                    exchange.close();
                });
                s.start();
                return s;
            } catch (BindException e) {
                if (attempt == 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    private void bind(android.app.Service service, String action) {
        Intent intent = new Intent(action, null, app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the playlist manager on each intent the screen sent it, until the screen sends no more. */
    private void runManager() {
        idle();
        // Each pass idles the main looper after handling its intent, so the screen can react and
        // start further ones.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            started.add(intent);
            if (Audio457136_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                ServiceController<Audio457136_PlaylistManager> manager =
                        Robolectric.buildService(Audio457136_PlaylistManager.class, intent).create();
                // onStartCommand is called directly. The worker looper read from mServiceLooper is
                // then idled, so the intent is fully handled before the service is destroyed.
                manager.get().onStartCommand(intent, 0, 1);
                shadowOf((Looper) ReflectionHelpers.getField(manager.get(), "mServiceLooper")).idle();
                manager.destroy();
            }
        }
    }

    private RecyclerView list() {
        // Laying the list out at 480 by 2000 px makes the RecyclerView bind holders for its rows,
        // which findViewHolderForAdapterPosition needs.
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** Long-presses a row and taps the context menu entry of the group. */
    private void pick(int row, int group) {
        activity.openContextMenu(list().findViewHolderForAdapterPosition(row).itemView);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getListView().getAdapter().getItem(i)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    /** Asks for the row's track info, lets the lookup finish and returns the info dialog. */
    private Dialog trackInfo(int row) throws Exception {
        // Group 6 is the track info entry; a ProgressDialog is expected while the lookup runs.
        pick(row, 6);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        TrackInfoTask task = activity.pendingTask;
        if (task != null) {
            // get() blocks until the background work ends; idling then delivers its result, which
            // shows the info dialog.
            task.get();
        }
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden fields read as null, so a test can assert which ones were filled.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private Intent shared(int row) {
        // Group 4 is the share entry.
        pick(row, 4);
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send;
    }

    @Test
    public void launcherOpensTheScreenWithControlsAndTheExpandedListHeldByTheService() {
        assertEquals("Audio 457136", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        RecyclerView list = list();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title)).getText().toString());
        }
        // Three rows come from the screen's own list, and "Dawn" comes from more.m3u, which the
        // manager fetched.
        assertEquals(Arrays.asList("Silence", "Evening", "Live radio", "Dawn"), titles);
        assertTrue(requests.contains("/Audio457136/more.m3u"));
        // The adapter and the service hold the same item object, not copies.
        assertSame(((PlaylistAdapter) list.getAdapter()).getItem(3), audio.get().getPlaylist().getItem(3));
        assertEquals(PlaylistStatus.SAVED, Audio457136_PlaylistManager.readStatus(activity));

        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // Shuffle can keep "Silence" first, so it is applied up to 30 times until the order
        // changes.
        for (int n = 0; n < 30 && adapter.getItem(0).title.equals("Silence"); n++) {
            ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.shuffle_mode_on, 0);
        }
        list = list();
        // After the shuffle, each row must show the adapter item at its position.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            assertEquals(adapter.getItem(i).title,
                    ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title)).getText().toString());
        }
        boolean cacheLoaded = false;
        for (Intent intent : started) {
            // Some started intent must have loaded the cache file through AudioCacheLoader.
            cacheLoaded |= "Audio457136_cache.dat".equals(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME))
                    && intent.getComponent().getClassName().equals(AudioCacheLoader.class.getName());
        }
        assertTrue(cacheLoaded);
    }

    @Test
    public void trackInfoOfABundledAssetShowsItsTags() throws Exception {
        // a descriptor is keyed by its place in the package, not by which descriptor object reads it
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd("Audio457136/silence.wav");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        // Tags are registered against the asset's data source, so the retriever returns them when
        // the app opens silence.wav.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Quiet Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Nothing");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1952");

        Dialog info = trackInfo(0);

        // For the bundled clip the shoutcast field stays hidden and the description is shown.
        assertEquals(Arrays.asList("Silence", "Quiet Band", "Nothing", "1952", null, "A short bundled clip"),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
                        text(info, R.id.year_text), text(info, R.id.shoutcast_text), text(info, R.id.description_text)));
        // The finished lookup leaves no pending item on the screen.
        assertNull(activity.pendingItem);
    }

    @Test
    public void trackInfoOfARemoteFileShowsTheTagsReadFromItsUrl() throws Exception {
        // A remote file's metadata is keyed by its full URL; only the album is set, so artist and
        // year stay hidden.
        ShadowMediaMetadataRetriever.addMetadata(SERVER + "Audio457136/evening.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dusk");

        Dialog info = trackInfo(1);

        assertEquals(Arrays.asList("Evening", null, "Dusk", null),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
                        text(info, R.id.year_text)));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStatusPageOfItsServer() throws Exception {
        Dialog info = trackInfo(2);

        // A live stream's lookup fetches /7.html from its server. The expected text takes the
        // values 5, 12, 100, 4 and 128 and the song "Band - Song" from the comma-separated page,
        // and the song is added to the title after a blank line.
        assertTrue(requests.contains("/7.html"));
        String nl = System.getProperty("line.separator");
        assertEquals("Live radio" + nl + nl + "Band - Song", text(info, R.id.title_text));
        assertEquals(String.join(nl, "Stream is online", "Listeners: 5 (4 unique)", "Peak listeners: 12",
                "Maximum listeners: 100", "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void failedStatusPageIsNotFetchedAgainAndARestoredLookupWithoutTrackToastsTheFailure() throws Exception {
        statusPage = "";
        Dialog info = trackInfo(2);
        assertEquals(Arrays.asList("Live radio", null), Arrays.asList(text(info, R.id.title_text), text(info, R.id.shoutcast_text)));
        // The URL of the stream whose status page failed is kept in lastBadHtml.
        assertEquals(SERVER + "stream", activity.lastBadHtml);
        requests.clear();
        info = trackInfo(2);
        assertEquals("Live radio", text(info, R.id.title_text));
        // A second lookup of the same stream skips the status page.
        assertFalse(requests.contains("/7.html"));

        // Android rebuilds dialog 3 on the recreated screen (Robolectric's showDialog does not restore it)
        controller.recreate();
        activity = controller.get();
        activity.showDialog(3);
        idle();

        // The rebuilt dialog has no track to show, so the screen toasts the failure and leaves
        // dialog 3 unshown.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void aLookupOfTheBundledAssetRestoredBeforeTheListIsBackShowsTheTrackAlone() {
        // A no-op executor keeps the lookup from ever running, so it is still pending when the
        // screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        pick(0, 6);
        controller.recreate();
        activity = controller.get();
        activity.showDialog(3);
        idle();

        // The restored dialog shows the track's title even though the list has not been loaded
        // again.
        assertEquals("Silence", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void shareOfATrackSendsItsTitleAndTheUrlOfARemoteOne() {
        // A bundled track is shared by its title alone; a remote one also gets its URL.
        assertEquals("Listening to Silence", shared(0).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Listening to Evening " + SERVER + "Audio457136/evening.mp3",
                shared(1).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshSavesTheStateAndExpandsAgainWithProgressUntilTheManagerAnswers() {
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        requests.clear();

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);

        // Refresh saves list index 0 and the Stopped state to the activity's preferences before
        // asking the manager to expand again.
        assertEquals(0, activity.getPreferences(0).getInt("listIndex", -1));
        assertEquals("Stopped", activity.getPreferences(0).getString("playerState", null));
        // peek leaves the EXPAND intent queued for runManager; the intent carries the resource id
        // of the track file array.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals(X + "Audio457136.PlaylistManager.action.EXPAND", expand.getAction());
        assertEquals(R.array.Audio457136_track_files, expand.getIntExtra(X + "PlaylistManager.extra.FILES_RES_ID", 0));
        // The refresh item's action view stays expanded as a progress display until the manager
        // answers.
        assertTrue(refresh.isActionViewExpanded());

        runManager();

        // Running the manager fetches more.m3u again, collapses the progress display and brings
        // back all four rows.
        assertTrue(requests.contains("/Audio457136/more.m3u"));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, list().getAdapter().getItemCount());
    }
}
