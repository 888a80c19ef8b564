package com.mivorio.dev241078.app571636;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioServiceTest {
    private static final String PREFIX = "com.mivorio.dev241078.app571636.";
    private static final String[] URLS = {
            "http://127.0.0.1/one.mp3", "http://127.0.0.1/two.mp3", "http://127.0.0.1/three.mp3"};

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private int startId;
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // No cache service object is bound, so every track plays from its URL.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new ServiceBinder<AudioCacheService>(null));
        for (String url : URLS) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(1000, 0));
        }
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(PREFIX + "broadcast.TRACK_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // Bound as the screens bind it: the START intent, the service taken from the binder.
        controller = Robolectric.buildService(AudioService.class).create();
        Intent start = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
        start.putExtra(PREFIX + "extra.PLAYER_TYPE", 3);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), controller.get().onBind(start));
        app.bindService(start, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        idle();
        assertNotNull(service);

        playlist = new Playlist.PlaylistExpander("test.Radio", null)
                .expand(URLS, new String[]{"One", "Two", "Three"}, new String[]{"", "", ""},
                        new String[]{"file", "file", "stream"})
                .build();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
            intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 3);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** The STATE extras of the STATE_CHANGED broadcasts since the last call, comma-separated. */
    private String states() {
        StringBuilder s = new StringBuilder();
        for (Intent intent : broadcasts) {
            if ((PREFIX + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                s.append(s.length() > 0 ? "," : "").append(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }
        broadcasts.clear();
        return s.toString();
    }

    private void playFromScreen(int trackIndex) {
        service.setPlaylist(playlist);
        service.playerType = 3;
        service.setPending(false);
        send(service.getPlayAction(), trackIndex);
        idle();
    }

    @Test
    public void playsTrackWithPreparingThenPlayingAndItsTitle() {
        playFromScreen(1);

        List<String> actions = new ArrayList<String>();
        String text = null;
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
            if ((PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(intent.getAction())) {
                text = intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
            }
            if ((PREFIX + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                assertEquals(3, intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0));
            }
        }
        assertTrue(actions.contains(PREFIX + "broadcast.TRACK_CHANGED"));
        assertEquals("Two", text);
        assertEquals("Preparing,Playing", states());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals("Two", service.getTrackTitle());
        assertEquals("Two", service.getCurrentItem().title);
        assertTrue(service.isPlaying() && service.isActive() && service.isStreaming());
        assertEquals("Two", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
    }

    @Test
    public void pauseResumeNextPreviousAndStop() {
        playFromScreen(0);
        states();

        send(service.getPauseAction(), -1);
        assertEquals("Paused", states());
        assertTrue(service.isPaused());
        assertTrue(service.getPosition() >= 0);

        // Play on the paused current track resumes it without preparing it again.
        send(service.getPlayAction(), 0);
        assertEquals("Playing", states());

        send(service.getNextAction(), -1);
        idle();
        assertEquals("Preparing,Playing", states());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Two", service.getTrackTitle());

        send(service.getPrevAction(), -1);
        idle();
        assertEquals("Preparing,Playing", states());
        assertEquals("One", service.getTrackTitle());

        // Previous on the first track with repeat off stays there and keeps playing.
        send(service.getPrevAction(), -1);
        idle();
        assertEquals("", states());
        assertEquals(0, playlist.getCurrentIndex());

        send(service.getStopAction(), -1);
        assertEquals("Stopped", states());
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void completionAdvancesUnderEachRepeatMode() {
        // OFF: on to the next track, and at the end of the list playback stops.
        playFromScreen(1);
        states();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Preparing,Playing", states());
        assertEquals("Three", service.getTrackTitle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Stopped", states());
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK: the same track again.
        playFromScreen(1);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        states();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Preparing,Playing", states());
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS: from the last track back to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        idle();
        states();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Preparing,Playing", states());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("One", service.getTrackTitle());
    }

    @Test
    public void unplayableSourceBroadcastsError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[0]), new IOException("unreachable"));
        MediaInfo failing = new MediaInfo(1000, 0);
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URLS[1]), failing);

        // A source that can't be opened, and one that fails while playing.
        for (int i = 0; i < 2; i++) {
            playFromScreen(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            String error = null;
            for (Intent intent : broadcasts) {
                if ((PREFIX + "broadcast.ERROR").equals(intent.getAction())) {
                    error = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                }
            }
            assertNotNull(error);
            assertTrue(error, error.contains(playlist.getItem(i).title));
            assertTrue(states().endsWith("Stopped"));
            assertTrue(service.isStopped());
        }
    }

    @Test
    public void pendingPlayWaitsForItsPlaylistFromTheManager() {
        Intent load = new Intent(PREFIX + "Radio.PlaylistManager.action.LOAD");
        load.setClassName(app, "test.Manager");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(PREFIX + "extra.TRACK_INDEX", 2);
        play.putExtra(PREFIX + "extra.PLAYLIST_ID", "test.Radio");
        play.putExtra(PREFIX + "extra.TITLE", "Three");
        play.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, ++startId);
        idle();
        // The service asks the manager for the playlist and plays nothing yet.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        assertEquals(load.getAction(), started.get(started.size() - 1).getAction());
        assertEquals("Three", service.getTrackTitle());
        assertEquals("", states());

        // Another playlist doesn't answer the request; the named one does.
        Playlist other = new Playlist.PlaylistExpander("test.Other", null)
                .expand(URLS, null, null, null).build();
        AudioService.onPlaylistExpanded(other);
        idle();
        assertEquals("", states());
        AudioService.onPlaylistLoaded(playlist);
        idle();
        assertEquals("Preparing,Playing", states());
        assertEquals(playlist, service.getPlaylist());
        assertEquals(2, playlist.getCurrentIndex());

        // A screen that hands over its playlist itself clears the pending request.
        send(service.getStopAction(), -1);
        service.setPlaylist(other);
        controller.withIntent(play).startCommand(0, ++startId);
        service.setPending(false);
        AudioService.onPlaylistLoaded(playlist);
        idle();
        assertEquals("Stopped", states());
        assertEquals(other, service.getPlaylist());
        assertFalse(service.isActive());
    }
}
