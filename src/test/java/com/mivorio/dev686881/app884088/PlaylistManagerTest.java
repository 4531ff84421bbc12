/*
 * Runs the playlist manager IntentServices under Robolectric and checks the local broadcasts they
 * send. run() registers a receiver for five broadcast names under the manager's own action prefix,
 * hands each intent to onStartCommand, and then drains the service's worker looper and the main
 * looper. Draining both makes every intent get handled and every broadcast delivered before the
 * service is destroyed. Helpers build LOAD, EXPAND and SAVE intents and a keyed empty Playlist;
 * saved() writes a playlist file whose timestamp is moved back by a given age. The held playlist
 * is static on each manager class, so tests set it directly and setUp clears it.
 */
package com.mivorio.dev686881.app884088;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The playlist managers as Android runs them: intents in, local broadcasts out. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra-name prefix used for every manager, including the five checked in the last test.
     */
    private static final String X = "com.mivorio.dev686881.app884088.PlaylistManager.extra.";
    private static final String ID = "com.mivorio.dev686881.app884088.Audio457155";
    /**
     * Name of the playlist file in the app's private files, shared by save and load.
     */
    private static final String FILE = "Audio457155_playlist.json";
    /**
     * Broadcast suffixes run() listens for; each is joined to the manager's prefix plus
     * "broadcast.".
     */
    private static final String[] BROADCASTS = {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"};

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        // The held playlist is static and would otherwise carry over from an earlier test.
        Audio457155_PlaylistManager.setLoadedPlaylist(null);
    }

    private List<Intent> run(Class<? extends IntentService> manager, Intent... intents) {
        received.clear();
        // Each manager class supplies its own prefix through a static getActionPrefix, so one
        // helper serves all of them.
        String prefix = ReflectionHelpers.callStaticMethod(manager, "getActionPrefix");
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : BROADCASTS) {
            filter.addAction(prefix + "broadcast." + b);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Only created; the intents below go straight to onStartCommand with startIds counting up
        // from 1.
        ServiceController<? extends IntentService> service = Robolectric.buildService(manager).create();
        int startId = 0;
        for (Intent intent : intents) {
            service.get().onStartCommand(intent, 0, ++startId);
        }
        // IntentService queues each intent on its private worker looper. Idling that looper runs
        // them in order on the test thread, and idling the main looper then delivers the
        // broadcasts they posted.
        shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver is unregistered after each run, so a later run() starts with a clean list
        // and a single registration.
        service.destroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return received;
    }

    private static Intent action(Class<?> manager, String action) {
        String prefix = ReflectionHelpers.callStaticMethod(manager, "getActionPrefix");
        // An explicit intent aimed at the manager class, with no data URI.
        return new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), manager);
    }

    /**
     * The maximum age is in milliseconds; the tests pass 86400000 for one day, or 0.
     */
    private static Intent load(long maxAge) {
        return action(Audio457155_PlaylistManager.class, "LOAD").putExtra(X + "FILENAME", FILE)
                .putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * SAVE_AFTER_EXPANDING is true, so a successful EXPAND is followed by a PLAYLIST_SAVED
     * broadcast.
     */
    private static Intent expand(Class<?> manager) {
        return action(manager, "EXPAND").putExtra(X + "FILENAME", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.Audio457080_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio457080_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio457080_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio457080_track_types);
    }

    /** The empty keyed list a screen hands to its manager before EXPAND. */
    private static Playlist.PlaylistBuilder seed() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        // The tests expect the playlist's folder to be the part of this key before the slash,
        // "Audio457155".
        builder.storageKey = "Audio457155/playlist_884088_686881_457155";
        builder.playlistId = ID;
        return builder;
    }

    /**
     * Builds the three-track list from the Audio457080 arrays, ages it and saves it to FILE; the
     * returned playlist is used for comparison.
     */
    private Playlist saved(long age) throws Exception {
        Playlist playlist = seed().withResources(context, R.array.Audio457080_track_files, R.array.Audio457080_track_titles,
                R.array.Audio457080_track_descriptions, R.array.Audio457080_track_types).build();
        // For example, an age of 2 × 86400000 makes the file two days old, past the one-day
        // default.
        playlist.timestamp -= age;
        new Playlist.PlaylistLoader(playlist).save(context, FILE);
        return playlist;
    }

    /**
     * Success broadcasts are expected to carry no STATUS, so those calls pass null.
     */
    private static void assertBroadcast(Intent intent, String name, String status) {
        assertTrue(intent.getAction(), intent.getAction().endsWith("broadcast." + name));
        assertEquals(status, intent.getStringExtra(X + "STATUS"));
    }

    @Test
    public void loadOfFreshFileBroadcastsLoadedAndHoldsThePlaylist() throws Exception {
        // One minute old, well under the one-day maximum passed below.
        Playlist saved = saved(60000L);

        List<Intent> out = run(Audio457155_PlaylistManager.class, load(86400000L));

        assertEquals(1, out.size());
        assertBroadcast(out.get(0), "PLAYLIST_LOADED", null);
        assertEquals(ID, out.get(0).getStringExtra(X + "PLAYLIST_ID"));
        Playlist loaded = Audio457155_PlaylistManager.getLoadedPlaylist();
        assertTrue(loaded.hasSameTracks(saved));
        assertEquals("Audio457155", loaded.folder);
        assertEquals(saved.timestamp, loaded.timestamp);
        // The manager also stores a status that readStatus reads back from the context.
        assertEquals(PlaylistStatus.FRESH, Audio457155_PlaylistManager.readStatus(context));
    }

    @Test
    public void loadOfStaleMissingOrBrokenFileBroadcastsNotLoadedWithTheReason() throws Exception {
        // Nothing has been saved yet in this test, so the reason is NOT_FOUND.
        assertBroadcast(run(Audio457155_PlaylistManager.class, load(86400000L)).get(0), "PLAYLIST_NOT_LOADED", "NOT_FOUND");

        saved(2 * 86400000L);
        // without a max age the manager takes one day
        Intent noMaxAge = action(Audio457155_PlaylistManager.class, "LOAD").putExtra(X + "FILENAME", FILE);
        assertBroadcast(run(Audio457155_PlaylistManager.class, noMaxAge).get(0), "PLAYLIST_NOT_LOADED", "STALE");
        assertNull(Audio457155_PlaylistManager.getLoadedPlaylist());
        // createLoadIntent turns the age check off
        Intent any = Audio457155_PlaylistManager.createLoadIntent(context, FILE);
        assertBroadcast(run(Audio457155_PlaylistManager.class, any).get(0), "PLAYLIST_LOADED", null);

        // Overwrites the file with a cut-off JSON object, which must give ERROR_LOADING rather
        // than a loaded playlist.
        FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write("{\"items\":".getBytes("UTF-8"));
        out.close();
        assertBroadcast(run(Audio457155_PlaylistManager.class, load(0L)).get(0), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
    }

    @Test
    public void expandFromArraysBroadcastsExpandedThenSavesALoadableFile() {
        // EXPAND works on the held playlist, so the keyed empty seed is installed first.
        Audio457155_PlaylistManager.setLoadedPlaylist(seed().build());

        List<Intent> out = run(Audio457155_PlaylistManager.class, expand(Audio457155_PlaylistManager.class));

        assertEquals(2, out.size());
        assertBroadcast(out.get(0), "PLAYLIST_EXPANDED", null);
        assertEquals(ID, out.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertBroadcast(out.get(1), "PLAYLIST_SAVED", null);
        assertEquals(FILE, out.get(1).getStringExtra(X + "FILENAME"));
        Playlist expanded = Audio457155_PlaylistManager.getLoadedPlaylist();
        // The Audio457080 arrays yield three tracks.
        assertEquals(3, expanded.size());
        // The expanded playlist must be the same instance AudioService holds in its static
        // pendingPlaylist.
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "pendingPlaylist"));
        assertEquals("Audio457155", expanded.folder);

        // The held playlist is cleared so the LOAD below can only succeed by reading the file
        // EXPAND saved.
        Audio457155_PlaylistManager.setLoadedPlaylist(null);
        assertBroadcast(run(Audio457155_PlaylistManager.class, load(86400000L)).get(0), "PLAYLIST_LOADED", null);
        assertTrue(Audio457155_PlaylistManager.getLoadedPlaylist().hasSameTracks(expanded));
        assertEquals(PlaylistStatus.FRESH, Audio457155_PlaylistManager.readStatus(context));
    }

    @Test
    public void expandOrSaveWithoutALoadedPlaylistBroadcastsError() {
        // Both intents go through one run and are handled in order, with no playlist held for
        // either.
        List<Intent> out = run(Audio457155_PlaylistManager.class, expand(Audio457155_PlaylistManager.class),
                action(Audio457155_PlaylistManager.class, "SAVE").putExtra(X + "FILENAME", FILE));

        assertEquals(2, out.size());
        assertBroadcast(out.get(0), "ERROR", "ERROR_EXPANDING");
        // No playlist is held, so the error carries no PLAYLIST_ID.
        assertNull(out.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertBroadcast(out.get(1), "ERROR", "ERROR_SAVING");
        assertEquals(FILE, out.get(1).getStringExtra(X + "FILENAME"));
        // The stored status reflects the last failed step, the SAVE.
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio457155_PlaylistManager.readStatus(context));
    }

    @Test
    public void saveWritesTheHeldPlaylistAndCancelStopsALaterLoad() throws Exception {
        Playlist held = saved(0L);
        // The file written by saved() is deleted, so PLAYLIST_SAVED can only come from the SAVE
        // below writing it again.
        context.deleteFile(FILE);
        Audio457155_PlaylistManager.setLoadedPlaylist(held);
        assertBroadcast(run(Audio457155_PlaylistManager.class,
                action(Audio457155_PlaylistManager.class, "SAVE").putExtra(X + "FILENAME", FILE)).get(0), "PLAYLIST_SAVED", null);

        // CANCEL is handled before the LOAD in the same run. The only broadcast expected is the
        // LOAD's CANCELLED_LOADING error, with no PLAYLIST_LOADED.
        List<Intent> out = run(Audio457155_PlaylistManager.class, action(Audio457155_PlaylistManager.class, "CANCEL"), load(0L));

        assertEquals(1, out.size());
        assertBroadcast(out.get(0), "ERROR", "CANCELLED_LOADING");
        assertEquals(FILE, out.get(0).getStringExtra(X + "FILENAME"));
    }

    /** Each other manager runs the same EXPAND-then-save and LOAD flow in its own code. */
    @Test
    public void everyManagerExpandsSavesAndLoads() {
        Class<?>[] managers = {Audio457042_PlaylistManager.class, Audio457080_PlaylistManager.class,
                Audio457112_PlaylistManager.class, Audio457128_PlaylistManager.class, Audio457136_PlaylistManager.class};
        for (Class<?> c : managers) {
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> manager = (Class<? extends IntentService>) c;
            // The class is only known as Class<?>, so the static setter is reached by reflection
            // with an explicit parameter type.
            ReflectionHelpers.callStaticMethod(manager, "setLoadedPlaylist", ClassParameter.from(Playlist.class, seed().build()));
            List<Intent> out = run(manager, expand(manager));
            assertEquals(c.getName(), 2, out.size());
            assertBroadcast(out.get(0), "PLAYLIST_EXPANDED", null);
            assertBroadcast(out.get(1), "PLAYLIST_SAVED", null);
            Playlist expanded = ReflectionHelpers.callStaticMethod(manager, "getLoadedPlaylist");
            assertEquals(c.getName(), "Audio457155", expanded.folder);
            assertSame(c.getName(), expanded, ReflectionHelpers.getStaticField(AudioService.class, "pendingPlaylist"));

            // createLoadIntent skips the age check, so the file just saved loads regardless of its
            // timestamp.
            Intent load = ReflectionHelpers.callStaticMethod(manager, "createLoadIntent",
                    ClassParameter.from(Context.class, context), ClassParameter.from(String.class, FILE));
            out = run(manager, load);
            assertBroadcast(out.get(0), "PLAYLIST_LOADED", null);
            assertEquals(ID, out.get(0).getStringExtra(X + "PLAYLIST_ID"));
        }
    }
}
