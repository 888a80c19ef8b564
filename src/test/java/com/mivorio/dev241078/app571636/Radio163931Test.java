package com.mivorio.dev241078.app571636;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of the Radio163931 screen, each from its launcher start, with AudioService bound as
 * the system would bind it and the intents the screen starts handed to their services.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio163931Test {
    private static final String PREFIX = "com.mivorio.dev241078.app571636.";
    private Application app;
    private AudioService service;
    private ServiceController<AudioCacheService> cacheController;
    private ServiceController<AudioService> serviceController;
    private final List<ActivityController<Radio163931>> screens = new ArrayList<ActivityController<Radio163931>>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cacheController.get().onBind(null));
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
    }

    /**
     * The screens and services are ended as the system would end them: their receivers sit in the
     * local broadcast manager, which outlives this test class, and would answer later tests' broadcasts.
     */
    @After
    public void tearDown() {
        for (ActivityController<Radio163931> screen : screens) {
            screen.close();
        }
        serviceController.destroy();
        cacheController.destroy();
        ShadowLooper.idleMainLooper();
    }

    private Radio163931 launch() {
        return launcher().get();
    }

    private ActivityController<Radio163931> launcher() {
        ActivityController<Radio163931> controller = Robolectric.buildActivity(Radio163931.class).setup();
        screens.add(controller);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Hands each intent the screen started to its service, as the system does. */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (name.equals(Radio163931_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Radio163931_PlaylistManager.class, intent).create().handleIntent();
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private static Menu optionsMenu(Radio163931 activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private static MenuItem contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The asset tracks' tags, as MediaMetadataRetriever reads them from any asset descriptor. */
    private static void tagAssets() {
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset";
            }
        });
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
    }

    /** Opens the track-info dialog for position and waits for its lookup. */
    private static void showTrackInfo(Radio163931 activity, int position) throws Exception {
        activity.onContextItemSelected(contextItem(6, position));
        assertEquals(3, (int) shadowOf(activity).getLastShownDialogId());
        if (activity.infoTask != null) {
            activity.infoTask.get(10, TimeUnit.SECONDS);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void opensWithItsArraysListed() {
        Radio163931 activity = launch();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Morning tone", text(list.getChildAt(0), R.id.row_title));
        assertEquals("The station's live stream", text(list.getChildAt(2), R.id.row_description));
        assertEquals("Radio 163931", activity.getTitle().toString());
        // A list built from plain arrays has no refresh action.
        Menu menu = optionsMenu(activity);
        assertNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.share));
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollow() {
        Radio163931 activity = launch();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.getChildAt(1).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Evening tone", text(activity.findViewById(R.id.music_controls), R.id.track_title));
        View play = activity.findViewById(R.id.play);
        View pause = activity.findViewById(R.id.pause);
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        TextView time = (TextView) activity.findViewById(R.id.time_current);
        assertEquals("0:02", time.getText().toString());

        pause.performClick();
        deliver();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());
        // The paused time blinks.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        play.performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, pause.getVisibility());
    }

    @Test
    public void transportGoesThroughTheServiceOrMovesTheListCursor() {
        Radio163931 activity = launch();
        activity.onItemClick(0);
        deliver();
        activity.findViewById(R.id.next).performClick();
        deliver();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        activity.findViewById(R.id.prev).performClick();
        deliver();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        activity.findViewById(R.id.stop).performClick();
        deliver();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // With another playlist in the service, next moves only the screen's own cursor.
        Playlist own = service.getPlaylist();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app)
                .withResources(app, R.array.Radio163931_track_files, R.array.Radio163931_track_titles,
                        R.array.Radio163931_track_descriptions, R.array.Radio163931_track_types);
        expander.id = "other";
        Playlist other = expander.build();
        service.setPlaylist(other);
        activity.findViewById(R.id.next).performClick();
        deliver();
        assertEquals(1, own.getCurrentIndex());
        assertEquals(-1, other.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatAreSavedAndToasted() {
        Radio163931 activity = launch();
        SharedPreferences prefs = app.getSharedPreferences(PREFIX + "AudioActivity", 0);
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, service.getPlaylist().playbackOrder);
    }

    @Test
    public void refreshExpandsThePlaylistAgainThroughItsManager() {
        Radio163931 activity = launch();
        Playlist before = service.getPlaylist();
        shadowOf(app).clearStartedServices();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals(PREFIX + "Radio163931.PlaylistManager.action.EXPAND", expand.getAction());
        deliver();
        // The expanded list replaces the old one, in the service too, and is saved.
        Playlist after = service.getPlaylist();
        assertFalse(after == before);
        assertTrue(after.isSameAs(before));
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(app.getFileStreamPath("Radio163931_playlist.json").exists());
    }

    @Test
    public void trackInfoShowsTheFilesTagsOrFallsBack() throws Exception {
        tagAssets();
        Radio163931 activity = launch();
        showTrackInfo(activity, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        View info = activity.trackInfoView;
        assertEquals("Morning tone", text(info, R.id.title_text));
        assertEquals("Tone Artist", text(info, R.id.artist_text));
        assertEquals("2001", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A short tone", text(info, R.id.description_text));

        // A live stream whose status page already failed is not asked again: title and
        // description only.
        activity = launch();
        activity.lastBadHtml = "http://radio.invalid:8000/live";
        showTrackInfo(activity, 2);
        info = activity.trackInfoView;
        assertEquals("Live", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("The station's live stream", text(info, R.id.description_text));
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        Radio163931 activity = launch();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Radio", send.getStringExtra(Intent.EXTRA_TEXT));

        activity.onItemClick(0);
        deliver();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning tone",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // From the context menu, a stream's text carries its address.
        assertTrue(activity.onContextItemSelected(contextItem(4, 2)));
        assertEquals("Listening to Live http://radio.invalid:8000/live",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void soundEntriesAreSwitchedOffOnThisScreen() {
        Radio163931 activity = launch();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        ContextMenu menu = new ContextMenuBuilder(activity);
        list.getChildAt(0).createContextMenu(menu);
        assertEquals("Morning tone", ((ContextMenuBuilder) menu).getHeaderTitle().toString());
        assertEquals(2, menu.size());
        assertEquals(6, menu.getItem(0).getGroupId());
        assertEquals(4, menu.getItem(1).getGroupId());
        // The ringtone, notification and alarm groups do nothing here.
        shadowOf(app).clearStartedServices();
        for (int group = 1; group <= 3; group++) {
            assertTrue(activity.onContextItemSelected(contextItem(group, 0)));
        }
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void gotoCurrentTrackToastsThatThereIsNone() {
        Radio163931 activity = launch();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreationBringsBackTheTrackInfoDialogAndTitle() throws Exception {
        tagAssets();
        ActivityController<Radio163931> controller = launcher();
        Radio163931 activity = controller.get();
        activity.onItemClick(1);
        deliver();
        showTrackInfo(activity, 0);

        controller.recreate();
        ShadowLooper.idleMainLooper();
        activity = controller.get();
        assertTrue(activity.showingTrackInfo);
        // Robolectric keeps shown dialogs in its own map, so the platform's restore of the managed
        // dialog is done here as the platform does it: dialog 2, prepared from the saved fields.
        activity.showDialog(2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Morning tone", text(activity.trackInfoView, R.id.title_text));
        assertEquals("Tone Artist", text(activity.trackInfoView, R.id.artist_text));
        assertEquals("Evening tone", text(activity.findViewById(R.id.music_controls), R.id.track_title));
    }

    @Test
    public void leavingUnbindsAndStopsListening() {
        ActivityController<Radio163931> controller = launcher();
        Radio163931 activity = controller.get();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        Intent text = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.sendBroadcast(text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", "Heard"));
        ShadowLooper.idleMainLooper();
        TextView title = (TextView) activity.findViewById(R.id.track_title);
        assertEquals("Heard", title.getText().toString());

        shadowOf(app).clearStartedServices();
        controller.pause().stop();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        broadcasts.sendBroadcast(text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", "Not heard"));
        ShadowLooper.idleMainLooper();
        assertEquals("Heard", title.getText().toString());
        // A list built from plain arrays is not expandable, so nothing is saved.
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
