package com.mivorio.dev686881.app884088;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService as the screens drive it: bound, started with actions, answering by local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev686881.app884088.";
    private static final String REMOTE = "http://localhost/Audio457155/night.mp3";
    private static final String ID = P + "Audio457155";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final List<Integer> positions = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private int startId;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"POSITION_CHANGED", "STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR", "PAUSED"}) {
            filter.addAction(P + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getAction().endsWith("POSITION_CHANGED")) {
                    positions.add(intent.getIntExtra(P + "extra.SEEK_POSITION", -2));
                    return;
                }
                Bundle extras = intent.getExtras();
                Object extra = extras == null ? null : extras.get(extras.keySet().iterator().next());
                extra = extra instanceof AudioItem ? ((AudioItem) extra).url : extra;
                events.add(intent.getAction().substring(P.length() + 10) + (extra != null ? " " + extra : ""));
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class,
                new Intent(P + "audio.action.START", null, context, AudioService.class)).create().bind();
        service = controller.get();
    }

    private static Playlist playlist(String assetUrl) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, "T");
        builder.storageKey = "Audio457155/playlist_884088_686881_457155";
        return builder.addTracks(new String[] {assetUrl, REMOTE}, new String[] {"Silence", "Night"},
                new String[] {"", ""}, new String[] {"asset", "remote"}).build();
    }

    private void start(String action, int index) {
        controller.withIntent(new Intent(action, null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index)).startCommand(0, ++startId);
        idle(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> take() {
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    @Test
    public void playsPausesResumesSeeksAdvancesRepeatsAndStops() {
        assertSame(service, ((LocalBinder<?>) service.onBind(null)).serviceRef.get());
        Playlist list = playlist("silence.wav");
        service.setPlaylist(list);
        assertEquals(-1, service.getPosition());
        start(service.getPlayAction(), 0);
        assertTrue(service.isPreparing());
        assertEquals(-1, service.getDuration());
        idle(100);
        assertEquals(asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Silence", "STATE_CHANGED Playing"), take());
        assertEquals(3000, service.getDuration());
        assertFalse(service.isStreaming());
        start(service.getPauseAction(), 0);
        start(service.getPlayAction(), 0);
        assertEquals(asList("STATE_CHANGED Paused", "STATE_CHANGED Playing"), take());
        service.seekTo(2500);
        idle(500);
        assertEquals(asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Night"), take());
        idle(100);
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isStreaming());
        start(service.getNextAction(), 0);
        assertEquals(asList("STATE_CHANGED Playing", "STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED "), take());
        assertEquals(-1, list.getCurrentIndex());
        assertFalse(service.hasTrack());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        start(service.getPlayAction(), 1);
        start(service.getNextAction(), 0);
        assertEquals(0, list.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(100 + 3000);
        take();
        idle(1000);
        assertTrue(service.isPlaying());
        assertEquals(0, list.getCurrentIndex());
        assertEquals(1000, service.getPosition());
        assertEquals(1000, (int) positions.get(positions.size() - 1));
        start(service.getPrevAction(), 0);
        assertEquals(1, list.getCurrentIndex());
        start(service.getStopAction(), 0);
        assertEquals(asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Night", "STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED "), take());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void downloadThenPlayLoadsTheListThroughItsManagerFirst() throws Exception {
        new Playlist.PlaylistLoader(playlist("silence.wav")).save(context, "Audio457155_playlist.json");
        Intent load = Audio457155_PlaylistManager.createLoadIntent(context, "Audio457155_playlist.json");
        controller.withIntent(new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", ID)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio457155_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0))).startCommand(0, 1);
        assertNull(service.getPlaylist());
        Intent sent = shadowOf(context).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        Audio457155_PlaylistManager manager = Robolectric.buildService(Audio457155_PlaylistManager.class, sent).create().get();
        manager.onStartCommand(sent, 0, 1);
        shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
        idle(100);
        assertEquals(ID, service.getPlaylist().id);
        assertEquals(REMOTE, service.getCurrentItem().url);
        assertTrue(service.isPlaying());
    }

    @Test
    public void anInterstitialPausesThePlayingTrackAndResumesItWhenClosed() {
        start(P + "audio.action.PAUSE_IF_PLAYING", 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.setPlaylist(playlist("silence.wav"));
        start(service.getPlayAction(), 0);
        idle(100);
        take();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager.loadInterstitial(activity);
        AdManager.refresh();
        controller.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, ++startId);
        idle(0);
        assertEquals(asList("STATE_CHANGED Paused", "PAUSED silence.wav"), take());
        idle(5000);
        Intent resume = shadowOf(activity).getNextStartedService();
        assertEquals(P + "audio.action.PLAY_IF_PAUSED", resume.getAction());
        controller.withIntent(resume).startCommand(0, ++startId);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aMissingAssetOrAPlayerErrorEndsInTheErrorBroadcast() {
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(3000, 0);
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), broken);
        service.setPlaylist(playlist("missing.wav"));
        start(service.getPlayAction(), 0);
        assertEquals(asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Silence",
                "STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED ", "ERROR Unable to play Silence"), take());
        start(service.getPlayAction(), 1);
        idle(1000);
        List<String> taken = take();
        assertEquals("ERROR Unable to play Night", taken.get(taken.size() - 1));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }
}
