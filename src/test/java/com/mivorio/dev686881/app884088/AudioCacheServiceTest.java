/*
 * Tests AudioCacheService on its own against a loopback HTTP server on a free port. The server
 * answers /missing paths with 404 and sends any other path as two writes of the audio bytes; on
 * /slow paths the second write waits until the release latch opens. A local broadcast receiver
 * records each cache broadcast as a short string the tests search. bind creates and binds the
 * service and sets its cache file, start delivers one command, and runServices runs every service
 * the cache starts until none is left, so each step finishes before the asserts. tearDown destroys
 * the service and clears the registrations of both cache file names.
 */
package com.mivorio.dev686881.app884088;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev686881.app884088.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev686881.app884088.";
    /**
     * Sent twice per request, so a complete download is 6000 bytes.
     */
    private static final byte[] AUDIO = new byte[3000];

    private HttpServer server;
    /**
     * Holds a /slow response between its two halves until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<String> received = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 takes any free port; url() reads the port back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length covers both writes; flushing the first half lets the client
            // receive data before a /slow wait.
            exchange.sendResponseHeaders(200, AUDIO.length * 2);
            OutputStream out = exchange.getResponseBody();
            out.write(AUDIO);
            out.flush();
            try {
                if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                    // Waits at most 10 seconds, so a handler is not held forever if the latch is
                    // never opened.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(AUDIO);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // One action per broadcast the service sends, all under the shared prefix.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "CANCELLED",
                "ALREADY_IN_CACHE", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // With the default category in the filter, broadcasts carrying that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** Notes each broadcast of the service as "NAME [STATUS]", an error as "ERROR file message". */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String name = intent.getAction().substring((P + "AudioCache.broadcast.").length());
            String status = intent.getStringExtra(P + "extra.STATUS");
            // Gives entries such as "STATUS_CHANGE DOWNLOADED" or "ERROR <uri> <message>", the
            // forms the assertions look for.
            received.add(name + (status != null ? " " + status : "") + (name.equals("ERROR") ? " "
                    + intent.getStringExtra(P + "extra.FILE") + " " + intent.getStringExtra(P + "extra.ERROR_MESSAGE") : ""));
        }
    };

    /** The broadcast manager outlives the test, so the receivers go with it. */
    @After
    public void tearDown() {
        // Every test calls bind, which sets controller, so it is not null here.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Frees any /slow handler still waiting so the server can stop.
        release.countDown();
        server.stop(0);
        for (String name : new String[] {"audio_cache.dat", "Audio457080_cache.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private ServiceController<AudioCacheService> controller;

    /** Creates the service and binds to it as the screens do. */
    private AudioCacheService bind(String cacheFile) {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder holds a reference to the service, which the test then drives directly.
        LocalBinder<?> binder = (LocalBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        AudioCacheService service = (AudioCacheService) binder.serviceRef.get();
        service.setCurrentCacheFile(cacheFile);
        // Runs whatever the cache-file switch started so the service is ready before the test
        // acts.
        runServices();
        return service;
    }

    private void start(String action, String uri, PendingIntent autoplay) {
        // With a PendingIntent given, autoplay is switched on and the intent is passed along for
        // the service to send when the download ends.
        Intent intent = new Intent(action).putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        if (autoplay != null) {
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** Runs each service started so far as Android would, and lets its broadcasts arrive. */
    private void runServices() {
        // Unlike the screen test, every started service here, including the cache's helpers, gets
        // a new instance per start.
        Intent intent;
        do {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                try {
                    Class<?> type = Class.forName(intent.getComponent().getClassName());
                    Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        } while (intent != null);
    }

    @Test
    public void downloadEndsDownloadedThenAnswersFromCacheAndDeletes() {
        AudioCacheService service = bind("audio_cache.dat");
        // An immutable broadcast stands in for autoplay; it is expected to be the first broadcast
        // the app sends.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        String uri = url("/music/track.mp3");
        start(AudioCacheService.ACTION_DOWNLOAD, uri, play);
        runServices();

        File file = new File(service.getCachedPath(uri));
        // Both server writes arrived, and the file is named after the last path segment of the
        // URL.
        assertEquals(AUDIO.length * 2, file.length());
        assertEquals("track.mp3", file.getName());
        CacheItem item = service.getCacheItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(received.toString(), received.containsAll(Arrays.asList("STATUS_CHANGE DOWNLOADED", "DOWNLOADED")));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        received.clear();
        // A second download of a cached URL answers from the cache without downloading again.
        start(AudioCacheService.ACTION_DOWNLOAD, uri, null);
        runServices();
        assertTrue(received.contains("ALREADY_IN_CACHE") && !received.contains("DOWNLOADING"));
        start(AudioCacheService.ACTION_DELETE, uri, null);
        runServices();
        assertTrue(received.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertTrue("the Downloading notification is gone", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelEndsCancelledWithoutFile() throws Exception {
        AudioCacheService service = bind("audio_cache.dat");
        String uri = url("/slow.mp3");
        start(AudioCacheService.ACTION_DOWNLOAD, uri, null);
        // The downloader is started by hand from the queued intent so its instance can receive the
        // cancel later.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Polls up to 500 times 10 ms, about 5 seconds, until the download has reached
        // DOWNLOADING.
        for (int i = 0; (i < 500) && (service.getCacheItem(uri).state != CacheState.DOWNLOADING); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        service.cancelDownload(uri);
        // The cancel intent queued by the service goes to the same downloader instance as start id
        // 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Lets the blocked response finish only after the cancel, so the download never completes.
        release.countDown();
        runServices();

        assertEquals(CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(new File(service.getCachedPath(uri)).exists());
        // A cancelled download must not also report an error for its URL.
        assertFalse(received.toString().contains("ERROR " + uri));
    }

    @Test
    public void missingFileEndsInErrorNamingTheDownload() {
        AudioCacheService service = bind("audio_cache.dat");
        String uri = url("/missing.mp3");
        start(AudioCacheService.ACTION_DOWNLOAD, uri, null);
        runServices();

        assertEquals(CacheState.ERROR, service.getCacheItem(uri).state);
        assertTrue(shadowOf(service).isForegroundStopped());
        // The error names the URL as the file and carries the HTTP status line in its message.
        assertTrue(received.toString(), received.contains("ERROR " + uri + " HTTP 404 Not Found: " + uri));
    }

    @Test
    public void cacheSurvivesSaveAndLoadAndTakesInOlderFile() {
        AudioCacheService service = bind("Audio457080_cache.dat");
        String uri = url("/old.mp3");
        // Queues a download whose result is recorded against the older cache file.
        service.download(uri, false, false, null);
        // The download ends after the switch: the updater records it in the older file.
        service.setCurrentCacheFile("audio_cache.dat");
        runServices();
        assertFalse(service.isDownloaded(uri));
        File older = new File(service.cache.getDirectory(), "old.mp3");
        // A new download of the same URL gets old-1.mp3 because old.mp3 is already on disk.
        service.download(uri, false, false, null);
        runServices();
        assertEquals("old-1.mp3", service.getCacheItem(uri).fileName);

        // The current record wins the merge; the older file's download is deleted.
        service.queueLoad("Audio457080_cache.dat");
        // Loading the older file merges it into the current cache.
        runServices();
        assertTrue(service.isCached(uri));
        assertEquals("old-1.mp3", service.getCacheItem(uri).fileName);
        assertTrue(received.contains("DELETED") && !older.exists());
        // After the merge the older cache file is removed, so loading it again starts nothing.
        assertFalse(app.getFileStreamPath("Audio457080_cache.dat").exists());
        service.queueLoad("Audio457080_cache.dat");
        assertEquals(null, shadowOf(app).getNextStartedService());

        controller.destroy();
        // Destroying and running the services lets the final save finish before the registration
        // is cleared.
        runServices();
        AudioCacheService.registerCache("audio_cache.dat", null);
        // A fresh service must read the saved cache from disk and find the full 6000-byte file.
        AudioCacheService next = bind("audio_cache.dat");
        assertTrue(next.isCached(uri));
        assertEquals(AUDIO.length * 2, new File(next.getCachedPath(uri)).length());
    }

    @Test
    public void downloadsThatEndWithoutAFileLeaveTheForeground() {
        AudioCacheService service = bind("Audio457080_cache.dat");
        // An empty URL is refused at once and the foreground state is left.
        assertFalse(service.download("", false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());

        // the download fails after a switch to a cache file whose map lacks it
        service.download(url("/missing.mp3"), false, false, null);
        service.setCurrentCacheFile("audio_cache.dat");
        runServices();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aChangeWhileTheSaveRunsIsSavedNextTime() throws Exception {
        AudioCacheService service = bind("audio_cache.dat");
        controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE)).startCommand(0, 1);
        // Gives the save started above a short head start before the change is made.
        Thread.sleep(5);
        service.setItemStatus(url("/a.mp3"), CacheState.QUEUED);
        runServices();

        // Because the change came while the first save ran, an only-if-changed save must still
        // start the saver.
        controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true)).startCommand(0, 2);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
