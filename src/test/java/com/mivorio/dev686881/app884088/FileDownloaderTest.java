/*
 * Runs the FileDownloader service under Robolectric against a local HttpServer and records each
 * local broadcast it sends in `received`. Each test builds a request intent, starts the service,
 * and polls the main looper until a named broadcast arrives. It then checks the order of broadcast
 * names, their extras and which files are left in the cache directory. The /slow.mp3 handler holds
 * its response after 1000 bytes until `release` opens, so the cancel tests can act in the middle
 * of a download. tearDown opens that latch so a held handler can finish.
 */
package com.mivorio.dev686881.app884088;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix joined with "extra.", "FileDownloader.broadcast." and "FileDownloader.action." to
     * build every extra, broadcast and action name the tests use.
     */
    private static final String P = "com.mivorio.dev686881.app884088.";
    /**
     * Served body and expected file content, 50000 bytes. setUp fills it with 7 each time, so the
     * static array holds the same bytes in every test.
     */
    private static final byte[] AUDIO = new byte[50000];

    private HttpServer server;
    /**
     * Opened by the cancel test and by tearDown. A held /slow.mp3 handler waits on it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Filled on the main looper in arrival order, so actions() and the index lookups depend on
     * delivery order.
     */
    private final List<Intent> received = new ArrayList<>();
    private Context context;
    private File dir;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        dir = context.getCacheDir();
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system pick a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A fixed Content-Length gives the downloader a known total; the first test expects
            // TOTAL_BYTES to be 50000.
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            OutputStream out = exchange.getResponseBody();
            // The first 1000 bytes are flushed so the downloader can report PROGRESS while the
            // rest is held.
            out.write(AUDIO, 0, 1000);
            out.flush();
            try {
                // Waits at most 10 seconds. The remaining 49000 bytes are written whether the
                // latch opened or the wait timed out.
                release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            // text/html is on the request's unacceptable list, so this path exercises the MIME
            // refusal; the length 4 matches "<p/>".
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("<p/>".getBytes());
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + name);
        }
        // An IntentFilter rejects an intent that carries any category the filter lacks, so the
        // default category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Lets a still-waiting /slow.mp3 handler write and close before the server is stopped with
        // no delay.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent request(String path, File to) {
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", url(path));
        intent.putExtra(P + "extra.TO_PATH", to.getPath());
        intent.putExtra(P + "extra.ACCEPT_HEADER", "audio/*");
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        intent.putExtra(P + "extra.OVERWRITE", false);
        return intent;
    }

    private List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // Strips the broadcast prefix, so "…FileDownloader.broadcast.PROGRESS" becomes
            // "PROGRESS".
            names.add(intent.getAction().substring((P + "FileDownloader.broadcast.").length()));
        }
        return names;
    }

    /** Runs the main looper until a broadcast of the given name came or the time is up. */
    private void awaitBroadcast(String name) throws InterruptedException {
        // Runs at most 500 rounds of 10 ms, about 5 seconds. Each idle delivers broadcasts posted
        // to the main looper; on timeout it returns silently and the assertions fail instead.
        for (int i = 0; i < 500 && !actions().contains(name); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadsServedFileWithProgressBroadcasts() throws Exception {
        File to = new File(dir, "track.mp3");
        Robolectric.buildService(FileDownloader.class, request("/track.mp3", to)).create().startCommand(0, 1);
        awaitBroadcast("DOWNLOADED");

        // Expects two PROGRESS broadcasts; the second one, at index 2, carries the full 50000
        // bytes.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
        Intent progress = received.get(2);
        assertEquals(AUDIO.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(AUDIO.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(to.getPath(), received.get(3).getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(AUDIO, java.nio.file.Files.readAllBytes(to.toPath()));
    }

    @Test
    public void directoryTargetTakesTheNameFromTheAddress() throws Exception {
        // The target is the cache directory itself, and the expected file name is the last segment
        // of the address.
        Robolectric.buildService(FileDownloader.class, request("/track.mp3", dir)).create().startCommand(0, 1);
        awaitBroadcast("DOWNLOADED");

        assertEquals(new File(dir, "track.mp3").getPath(), received.get(received.size() - 1).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void refusedResponsesEndInErrorWithoutFile() throws Exception {
        File missing = new File(dir, "missing.mp3");
        // No context is registered for /missing.mp3, so HttpServer answers 404, which the error
        // message must contain.
        Robolectric.buildService(FileDownloader.class, request("/missing.mp3", missing)).create().startCommand(0, 1);
        awaitBroadcast("ERROR");
        assertTrue(received.get(received.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(missing.exists());

        // Cleared so the checks below see only the second download's broadcasts.
        received.clear();
        File page = new File(dir, "page.mp3");
        Robolectric.buildService(FileDownloader.class, request("/page.mp3", page)).create().startCommand(0, 1);
        awaitBroadcast("ERROR");
        assertTrue(received.get(received.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(page.exists());
    }

    @Test
    public void cancelStopsOnlyTheRunningDownloadAndLeavesNoFile() throws Exception {
        File to = new File(dir, "slow.mp3");
        File queued = new File(dir, "queued.mp3");
        ServiceController<FileDownloader> controller =
                Robolectric.buildService(FileDownloader.class, request("/slow.mp3", to)).create().startCommand(0, 1);
        // Waits until the first 1000 bytes have been reported, so the slow download is known to be
        // running.
        awaitBroadcast("PROGRESS");
        // A second request with startId 2 is queued behind the held download.
        controller.withIntent(request("/track.mp3", queued)).startCommand(0, 2);

        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
        // The cancel names only the slow download's address, so the queued track download must
        // still complete.
        cancel.putExtra(P + "extra.FROM_URI", url("/slow.mp3"));
        controller.withIntent(cancel).startCommand(0, 3);
        // Android's part: a service that stopped itself is destroyed, with its queued intents.
        if (shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
        }
        // Lets the held handler finish its response; the queued download then runs to DOWNLOADED.
        release.countDown();
        awaitBroadcast("DOWNLOADED");

        // The slow download ends in CANCELLED, then the queued one runs its full sequence.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "CANCELLED", "DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"),
                actions());
        assertFalse(to.exists());
        // Neither the target nor a ".part" file of that name may remain after the cancel.
        assertFalse(new File(dir, "slow.mp3.part").exists());
        assertArrayEquals(AUDIO, java.nio.file.Files.readAllBytes(queued.toPath()));
    }

    @Test
    public void aCancelWithoutExtrasStopsWhateverRuns() throws Exception {
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class,
                request("/slow.mp3", new File(dir, "slow.mp3"))).create().startCommand(0, 1);
        awaitBroadcast("PROGRESS");

        // A CANCEL with no FROM_URI extra, sent while the slow download is held.
        controller.withIntent(new Intent(P + "FileDownloader.action.CANCEL")).startCommand(0, 2);

        awaitBroadcast("CANCELLED");
        // The CANCELLED broadcast must name the download that was stopped.
        assertEquals(url("/slow.mp3"), received.get(received.size() - 1).getStringExtra(P + "extra.FROM_URI"));
    }
}
