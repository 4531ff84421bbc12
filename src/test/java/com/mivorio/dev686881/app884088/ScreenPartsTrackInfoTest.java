/*
 * Drives the three background lookups behind track details against a local HTTP server and the
 * Robolectric metadata shadow. HtmlFetchTask is given a stream URL and reports parsed listener
 * figures, or a status code then empty metadata, to a listener; AssetInfoTask and RemoteInfoTask
 * hand a TrackInfo, or null, to a TrackInfoCallback. Each run blocks on the task's result and then
 * idles the main looper so the callbacks land before the asserts.
 */
package com.mivorio.dev686881.app884088;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTrackInfoTest {
    private HttpServer server;
    private String stream;
    private int code;
    private String page;
    private final List<Object> calls = new ArrayList<>();
    /**
     * A one-slot array lets the anonymous callback store the latest result in a final field.
     */
    private final TrackInfo[] info = new TrackInfo[1];
    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            info[0] = trackInfo;
        }
    };

    @Before
    public void serve() throws Exception {
        // Port 0 takes any free port, read back when building the stream URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // Only a request for /7.html at the server root with a Mozilla user agent gets the
            // chosen code; anything else is 404, while the body is always the page.
            boolean status = exchange.getRequestURI().getPath().equals("/7.html")
                    && exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla");
            exchange.sendResponseHeaders(status ? code : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stream";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Sets what the server answers, runs one fetch to completion and records the listener calls in
     * order.
     */
    private void fetch(int code, String page) throws Exception {
        this.code = code;
        this.page = page;
        calls.clear();
        new HtmlFetchTask(new HtmlFetchTask.StatusListener() {
            @Override
            public void onMetadata(TrackMetadata metadata) {
                calls.add(metadata);
            }

            @Override
            public void onStatus(String url, int status) {
                calls.add(url + " " + status);
            }
        }).execute(stream).get();
        // get() only waits for the background work; idling runs what is queued on the main looper,
        // where the listener calls are expected.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageAtTheServerRootGivesTheStreamStatus() throws Exception {
        // Six numbers then the title: the comma inside Band, The stays in the title, so only the
        // first six commas split.
        fetch(200, "<HTML><meta http-equiv=\"Pragma\"></head><body>5,1,12,100,4,128,Band, The - Song</body></html>");
        assertEquals(1, calls.size());
        TrackMetadata meta = (TrackMetadata) calls.get(0);
        assertEquals("Band, The - Song", meta.getSongTitle());
        assertEquals(Arrays.asList(5, 1, 12, 100, 4, 128), Arrays.asList(meta.currentListeners, meta.online,
                meta.peakListeners, meta.maxListeners, meta.uniqueListeners, meta.bitrate));
    }

    @Test
    public void failedFetchReportsTheStreamUrlThenEmptyMetadata() throws Exception {
        fetch(500, "<body>5,1,12,100,4,128,Song</body>");
        // A non-200 answer reports -1; a 200 page without the comma list reports -3, both followed
        // by empty metadata.
        assertEquals(Arrays.asList(stream + " -1", TrackMetadata.empty()), calls);
        fetch(200, "<html><body>Server is busy, try later</body></html>");
        assertEquals(Arrays.asList(stream + " -3", TrackMetadata.empty()), calls);
        // A bare list with no HTML body around it also counts as unreadable.
        fetch(200, "5,1,12,100,4,128,Song");
        assertEquals(Arrays.asList(stream + " -3", TrackMetadata.empty()), calls);
    }

    @Test
    public void tagsAreReadFromAnAssetDescriptorAndARemoteFile() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
        // The shadow matches on descriptor, offset and length, so these must equal the 0 and 10
        // given to the AssetFileDescriptor.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 0, 10);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        new AssetInfoTask(callback).execute(afd).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Artist", "Album", "1999", "Jazz"),
                Arrays.asList(info[0].artist, info[0].album, info[0].year, info[0].genre));

        ShadowMediaMetadataRetriever.addMetadata(stream, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote");
        new RemoteInfoTask(callback).execute(stream).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Remote", info[0].album);
        // Only the album was registered for the remote URL, so the other fields stay null.
        assertNull(info[0].artist);
    }

    @Test
    public void unreadableRemoteFileGivesNoInfo() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(stream), new IllegalArgumentException());
        // Preset to a non-null value so that null afterwards shows the callback ran and passed
        // null.
        info[0] = new TrackInfo();
        new RemoteInfoTask(callback).execute(stream).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(info[0]);
    }
}
