/*
 * Checks Playlist, PlaylistBuilder and AudioItem directly, without services. It covers index
 * movement under the repeat modes, shuffling, how track types set each item's kind, expansion of a
 * remote .m3u list, cancelling a builder from another thread, and equality rules with a Parcel
 * round trip. serve() answers /list.m3u with a given body after counting down `arrived` and
 * waiting on `release`, so a test can hold the builder in the middle of a request. tearDown stops
 * the server only if a test started one.
 */
package com.mivorio.dev686881.app884088;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The Playlist and AudioItem rules the screens and managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Each URL serves as file, title and description; the types array is empty. Two calls with the
     * same count give lists with the same tracks.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://localhost/" + i + ".mp3";
        }
        return new Playlist.PlaylistBuilder("id", "title").addTracks(files, files, files, new String[0]).build();
    }

    private String serve(final String body, final CountDownLatch arrived, final CountDownLatch release) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // Counted down before the wait, so the test knows the request has reached the server
            // while its response is still held.
            arrived.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag the wait cleared, then answers anyway.
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
        // The trailing slash lets relative list entries resolve under it; "sub/b.mp3" becomes base
        // + "sub/b.mp3".
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = tracks(3);
        // From a fresh list, one manual advance lands on the first track.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        // In the default repeat mode, previous at the first track stays at 0.
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.advance(Playlist.AdvanceReason.MANUAL);
        // Advancing past the last track in the default mode leaves no current track, -1.
        assertEquals(-1, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        p.advance(Playlist.AdvanceReason.MANUAL);
        // ONE_TRACK does not hold a manual advance: index 1 moves to 2.
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.advance(Playlist.AdvanceReason.MANUAL);
        // ALL_TRACKS wraps both ways: 2 advances to 0, and 0 goes back to 2.
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        // Moving the index never reorders the tracks.
        assertTrue(p.hasSameTracks(tracks(3)));
    }

    @Test
    public void shuffleReordersOnlyInShuffleModeAndKeepsTheCurrentTrack() {
        Playlist p = tracks(20);
        p.setCurrentIndex(7);
        AudioItem current = p.getCurrentItem();
        // Outside shuffle mode, shuffle() leaves the order unchanged.
        p.shuffle();
        assertTrue(p.hasSameTracks(tracks(20)));

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        // With 20 tracks, a shuffle that reproduces the original order is very unlikely.
        assertFalse(p.hasSameTracks(tracks(20)));
        // The track that was current before the shuffle is still current at its new index.
        assertTrue(p.isIndexCurrent(p.indexOf(current)));
        for (int i = 0; i < 20; i++) {
            assertTrue(p.indexOfUrl("http://localhost/" + i + ".mp3") >= 0);
        }

        Playlist q = tracks(20);
        q.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        q.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        q.setCurrentIndex(19);
        // In shuffle mode with ALL_TRACKS, wrapping from index 19 to 0 also reorders the list.
        q.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, q.getCurrentIndex());
        assertFalse(q.hasSameTracks(tracks(20)));
    }

    @Test
    public void trackTypesDecideExpandableAndTheKindOfEachTrack() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio457155_track_types, R.array.Audio457155_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio457080_track_types, R.array.Audio457080_track_files));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.storageKey = "Audio457080/playlist_884088_686881_457080";
        Playlist p = builder.withResources(context, R.array.Audio457080_track_files, R.array.Audio457080_track_titles,
                R.array.Audio457080_track_descriptions, R.array.Audio457080_track_types).build();
        assertEquals("Audio457080", p.folder);
        // Item 0 is an asset, item 1 a cacheable remote file and item 2 a live remote stream;
        // index 3 is past the end and gives null.
        assertTrue(p.getItem(0).isAsset() && !p.getItem(0).isRemote() && !p.getItem(0).isCacheable());
        assertTrue(p.getItem(1).isRemote() && p.getItem(1).isCacheable() && !p.getItem(1).source.isLive());
        assertTrue(p.getItem(2).isRemote() && !p.getItem(2).isCacheable() && p.getItem(2).source.isLive());
        assertNull(p.getItem(3));

        // an unknown type follows the file: an address is remote, a bare name an asset
        Playlist q = new Playlist.PlaylistBuilder("id", "t").addTracks(new String[]{"https://h/a.mp3", "b.ogg"},
                new String[0], new String[0], new String[]{"podcast"}).build();
        assertTrue(q.getItem(0).isCacheable());
        assertTrue(q.getItem(1).isAsset());
    }

    @Test
    public void remoteListExpandsIntoTracksAndAnUnreadableListFailsTheBuild() throws Exception {
        // A latch with count 0 never blocks, so the server answers at once; the same latch serves
        // as both arguments.
        CountDownLatch open = new CountDownLatch(0);
        // The list has a header, an EXTINF line giving a title, an absolute URL, a comment line, a
        // blank line and a relative path. Only the two entries become tracks.
        String base = serve("#EXTM3U\n#EXTINF:120,First song\nhttp://127.0.0.1/a.mp3\n# note\n\nsub/b.mp3\n", open, open);

        Playlist p = new Playlist.PlaylistBuilder("id", "t").addTracks(new String[]{"x.wav", base + "list.m3u"},
                new String[]{"X", "More"}, new String[]{"", "from the list"}, new String[]{"asset", "playlist"}).build();

        // One asset plus two entries from the list gives 3 tracks.
        assertEquals(3, p.size());
        assertEquals("First song", p.getItem(1).title);
        assertEquals("http://127.0.0.1/a.mp3", p.getItemUrl(1));
        assertEquals(base + "sub/b.mp3", p.getItemUrl(2));
        // The relative entry has no EXTINF, so its title is its file name and its description
        // comes from the list's own row.
        assertEquals("b.mp3", p.getItem(2).title);
        assertEquals("from the list", p.getItem(2).description);
        assertTrue(p.getItem(2).isCacheable());

        Playlist.PlaylistBuilder missing = new Playlist.PlaylistBuilder("id", "t").addTracks(
                new String[]{base + "missing.m3u"}, new String[0], new String[0], new String[]{"playlist"});
        // missing.m3u has no context, so the 404 makes build() return null without the builder
        // counting as cancelled.
        assertNull(missing.build());
        assertFalse(missing.isCancelled());
    }

    @Test
    public void cancelFromAnotherThreadStopsARunningExpansion() throws Exception {
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        String base = serve("a.mp3\nb.mp3\n", arrived, release);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "t");
        final String[] files = {base + "list.m3u", "c.mp3"};
        // A new builder reports pending before addTracks starts.
        assertTrue(builder.isPending());
        Thread worker = new Thread(() -> builder.addTracks(files, files, files, new String[]{"playlist", "remote"}));
        worker.start();

        // Once the request has reached the server, the builder must report running.
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        assertTrue(builder.isRunning());
        // The cancel happens while the response is held; release then lets the worker's read
        // finish.
        builder.cancel();
        release.countDown();
        // Waits at most 10 seconds for the worker.
        worker.join(10000);

        assertTrue(builder.isCancelled());
        assertNull(builder.build());
    }

    @Test
    public void sameListAndSameTrackRulesAndParcelRoundTrip() {
        Playlist p = tracks(2);
        // isSamePlaylist is false for null and true for tracks(1) despite its different track
        // count. isSameAs is false for two separately built lists, and hasSameTracks needs equal
        // counts.
        assertFalse(p.isSamePlaylist(null));
        assertTrue(p.isSamePlaylist(tracks(1)));
        assertFalse(p.isSameAs(tracks(2)));
        assertFalse(p.hasSameTracks(tracks(1)));
        // Two empty items never count as the same track, and null never matches an item.
        assertFalse(AudioItem.empty().isSameTrack(AudioItem.empty()));
        assertFalse(AudioItem.areSameTrack(null, p.getItem(0)));
        assertEquals(-1, p.indexOfUrl("http://localhost/9.mp3"));

        AudioItem item = p.getItem(1);
        // year is set on item 1 so the round trip shows it carried through the Parcel.
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read position is reset to the start before the copy is read back.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSameTrack(item, copy));
        assertEquals(item.title, copy.title);
        assertEquals("1999", copy.year);
        assertEquals(item.source, copy.source);
        assertEquals(1, p.indexOf(item));
        // The copy counts as the same track, yet indexOf finds only the instance the list holds.
        assertEquals(-1, p.indexOf(copy));
    }
}
