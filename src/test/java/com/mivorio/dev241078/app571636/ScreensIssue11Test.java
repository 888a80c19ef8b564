package com.mivorio.dev241078.app571636;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of Radio163966 and Radio164269, each scenario run over both screens from their
 * launcher entries, with AudioService bound as the app binds it and the started intents handed to
 * their services.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensIssue11Test {
    private static final String PREFIX = "com.mivorio.dev241078.app571636.";
    private static final List<Class<? extends MivorioActivity>> SCREENS =
            Arrays.<Class<? extends MivorioActivity>>asList(Radio163966.class, Radio164269.class);

    private Application app;
    private AudioService service;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<ServiceController<AudioService>> services = new ArrayList<>();
    private HttpServer server;
    private volatile String statusPage;
    private final AtomicInteger statusRequests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                statusRequests.incrementAndGet();
                byte[] body = statusPage.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The local broadcast manager and AudioService.instance outlive the test class.
        for (ActivityController<?> controller : screens) {
            controller.close();
        }
        for (ServiceController<AudioService> controller : services) {
            controller.destroy();
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * A fresh AudioService for each screen, bound as the system binds it; the cache service it
     * binds on creation is not running.
     */
    private void newService() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                new ServiceBinder<AudioCacheService>(null));
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        services.add(controller);
        service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
    }

    private <T extends MivorioActivity> ActivityController<T> launcher(Class<T> screen) {
        newService();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        ActivityController<T> controller = Robolectric.buildActivity(screen, launch).setup();
        screens.add(controller);
        deliver();
        return controller;
    }

    private MivorioActivity launch(Class<? extends MivorioActivity> screen) {
        return launcher(screen).get();
    }

    /** Hands each intent the screen started to its service, as the system does. */
    @SuppressWarnings("unchecked")
    private void deliver() {
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (name.endsWith("_PlaylistManager")) {
                try {
                    Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent)
                            .create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String title(Activity activity) {
        return text(activity.findViewById(R.id.music_controls), R.id.track_title);
    }

    private static RoboMenuItem contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private static TrackInfoTask infoTask(Activity activity) {
        return activity instanceof Radio163966 ? ((Radio163966) activity).trackInfoTask
                : ((Radio164269) activity).trackInfoTask;
    }

    private static String lastBadHtml(Activity activity) {
        return activity instanceof Radio163966 ? ((Radio163966) activity).lastBadHtml
                : ((Radio164269) activity).lastBadHtml;
    }

    /** Picks "track info" on the row and waits for its lookup; returns the dialog then shown. */
    private static Dialog showTrackInfo(Activity activity, int position) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it, Android on every show:
        // an info dialog left from before is dropped, so showing it prepares it again.
        activity.removeDialog(2);
        assertTrue(activity.onContextItemSelected(contextItem(6, position)));
        assertEquals(3, (int) shadowOf(activity).getLastShownDialogId());
        TrackInfoTask task = infoTask(activity);
        if (task != null) {
            task.get(10, TimeUnit.SECONDS);
        }
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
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

    @Test
    public void opensFromItsLauncherEntryWithItsArraysListed() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        StringBuilder launchers = new StringBuilder();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            launchers.append(info.activityInfo.name).append(' ');
        }
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            assertTrue(launchers.toString().contains(screen.getName() + " "));
            MivorioActivity activity = launch(screen);
            assertEquals("Radio " + screen.getSimpleName().substring(5), activity.getTitle().toString());
            RecyclerView list = list(activity);
            assertEquals(3, list.getAdapter().getItemCount());
            assertEquals("Morning tone", text(list.getChildAt(0), R.id.row_title));
            assertEquals("The same tone, as a download", text(list.getChildAt(1), R.id.row_description));
            assertEquals("Live", text(list.getChildAt(2), R.id.row_title));
            // The service held no playlist, so it took the screen's.
            assertEquals(screen.getName(), service.getPlaylist().id);
            // A list built from plain arrays has no refresh action.
            Menu menu = new MenuBuilder(activity);
            activity.onCreateOptionsMenu(menu);
            assertNull(menu.findItem(R.id.refresh));
            assertNotNull(menu.findItem(R.id.share));
        }
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollow() {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity activity = launch(screen);
            list(activity).getChildAt(1).performClick();
            deliver();
            assertTrue(service.isPlaying());
            assertEquals(1, service.getPlaylist().getCurrentIndex());
            assertEquals("Evening tone", title(activity));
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
            assertEquals("0:02", time.getText().toString());
        }
    }

    @Test
    public void transportGoesThroughTheServiceOrMovesTheListsOwnCursor() {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity activity = launch(screen);
            activity.onContextItemSelected(contextItem(14, 0));
            deliver();
            activity.findViewById(R.id.next).performClick();
            deliver();
            assertEquals(1, service.getPlaylist().getCurrentIndex());
            assertTrue(service.isPlaying());
            activity.findViewById(R.id.prev).performClick();
            deliver();
            assertEquals(0, service.getPlaylist().getCurrentIndex());
            assertEquals("Morning tone", title(activity));
            activity.findViewById(R.id.stop).performClick();
            deliver();
            assertTrue(service.isStopped());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            assertEquals("", title(activity));

            // With another playlist in the service, next and previous move the screen's own cursor.
            Playlist own = service.getPlaylist();
            Playlist other = new Playlist.PlaylistExpander("other", null).build();
            service.setPlaylist(other);
            activity.findViewById(R.id.next).performClick();
            activity.findViewById(R.id.next).performClick();
            deliver();
            assertEquals(2, own.getCurrentIndex());
            activity.findViewById(R.id.prev).performClick();
            deliver();
            assertEquals(1, own.getCurrentIndex());
            assertTrue(service.isStopped());
            assertTrue(service.getPlaylist() == other);
        }
    }

    @Test
    public void shuffleAndRepeatAreSavedAndToasted() {
        SharedPreferences prefs = app.getSharedPreferences(PREFIX + "AudioActivity", 0);
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            prefs.edit().clear().commit();
            MivorioActivity activity = launch(screen);
            activity.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
            assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaylist().playbackOrder);
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
            assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

            // From the options menu the mode changes and is saved, without a toast.
            ShadowToast.reset();
            shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
            assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
            assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
            assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, service.getPlaylist().playbackOrder);
            assertEquals(0, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void refreshExpandsThePlaylistAgainThroughItsManager() {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity activity = launch(screen);
            Playlist before = service.getPlaylist();
            assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
            Intent expand = shadowOf(app).peekNextStartedService();
            assertEquals(PREFIX + screen.getSimpleName() + ".PlaylistManager.action.EXPAND", expand.getAction());
            deliver();
            // The expanded list replaces the old one, in the service too, and is saved.
            Playlist after = service.getPlaylist();
            assertFalse(after == before);
            assertTrue(after.isSameAs(before));
            assertEquals(3, list(activity).getAdapter().getItemCount());
            assertTrue(app.getFileStreamPath(screen.getSimpleName() + "_playlist.json").exists());
        }
    }

    @Test
    public void trackInfoShowsTagsOrTheStreamStatusAndFallsBack() throws Exception {
        tagAssets();
        String eol = System.getProperty("line.separator");
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity activity = launch(screen);
            Dialog info = showTrackInfo(activity, 0);
            assertTrue(info.isShowing());
            assertEquals("Morning tone", text(info.getWindow().getDecorView(), R.id.title_text));
            assertEquals("Tone Artist", text(info.getWindow().getDecorView(), R.id.artist_text));
            assertEquals("2001", text(info.getWindow().getDecorView(), R.id.year_text));
            assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals("A short tone", text(info.getWindow().getDecorView(), R.id.description_text));

            // A live stream: its server's status page.
            String live = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + screen.getSimpleName();
            service.getPlaylist().getItem(2).uri = live;
            statusPage = "<html><body>12,1,40,100,9,128,Late Song</body></html>";
            info = showTrackInfo(activity, 2);
            View root = info.getWindow().getDecorView();
            assertEquals("Live" + eol + eol + "Late Song", text(root, R.id.title_text));
            assertEquals("The stream is online" + eol + "Listeners: 12 (9 unique)" + eol + "Peak listeners: 40" + eol
                    + "Maximum listeners: 100" + eol + "Bitrate: 128 kbps", text(root, R.id.shoutcast_text));
            assertEquals(View.GONE, root.findViewById(R.id.artist_text).getVisibility());

            // A page that is no status line: title and description only, and the address is
            // remembered, so the next lookup does not ask the server again.
            statusPage = "<html><body>Shoutcast server</body></html>";
            root = showTrackInfo(activity, 2).getWindow().getDecorView();
            assertEquals("Live", text(root, R.id.title_text));
            assertEquals(View.GONE, root.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals(live, lastBadHtml(activity));
            int asked = statusRequests.get();
            Dialog again = showTrackInfo(activity, 2);
            assertEquals(asked, statusRequests.get());
            assertTrue(again.isShowing());
            root = again.getWindow().getDecorView();
            assertEquals("Live", text(root, R.id.title_text));
            assertEquals("The station's live stream", text(root, R.id.description_text));
            assertEquals(View.GONE, root.findViewById(R.id.shoutcast_text).getVisibility());

            // The progress dialog with no track to look up goes away with a toast.
            ShadowToast.reset();
            activity.showDialog(3);
            ShadowLooper.idleMainLooper();
            assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity activity = launch(screen);
            shadowOf(activity).clickMenuItem(R.id.share);
            Intent send = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("Listening to Radio", send.getStringExtra(Intent.EXTRA_TEXT));

            activity.onContextItemSelected(contextItem(15, 0));
            deliver();
            shadowOf(activity).clickMenuItem(R.id.share);
            assertEquals("Listening to Morning tone",
                    shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

            // From the context menu, a stream's text carries its address.
            assertTrue(activity.onContextItemSelected(contextItem(4, 2)));
            assertEquals("Listening to Live http://radio.invalid:8000/live",
                    shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void soundEntriesAreSwitchedOffOnTheseScreens() {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity activity = launch(screen);
            ContextMenu menu = new ContextMenuBuilder(activity);
            list(activity).getChildAt(1).createContextMenu(menu);
            assertEquals("Evening tone", ((ContextMenuBuilder) menu).getHeaderTitle().toString());
            assertEquals(2, menu.size());
            assertEquals(6, menu.getItem(0).getGroupId());
            assertEquals(4, menu.getItem(1).getGroupId());
            // The ringtone, notification and alarm groups do nothing here.
            shadowOf(app).clearStartedServices();
            for (int group = 1; group <= 3; group++) {
                assertTrue(activity.onContextItemSelected(contextItem(group, 1)));
            }
            assertNull(shadowOf(app).peekNextStartedService());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void gotoCurrentTrackToastsThatThereIsNone() {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            ShadowToast.reset();
            shadowOf(launch(screen)).clickMenuItem(R.id.goto_current_track);
            assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void recreationBringsBackTheTrackInfoDialogAndTitle() throws Exception {
        tagAssets();
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            ActivityController<? extends MivorioActivity> controller = launcher(screen);
            MivorioActivity activity = controller.get();
            activity.onContextItemSelected(contextItem(14, 1));
            deliver();
            showTrackInfo(activity, 0);

            controller.recreate();
            ShadowLooper.idleMainLooper();
            activity = controller.get();
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            View root = info.getWindow().getDecorView();
            assertEquals("Morning tone", text(root, R.id.title_text));
            assertEquals("Tone Artist", text(root, R.id.artist_text));
            assertEquals("Evening tone", title(activity));
        }
    }

    @Test
    public void leavingUnbindsAndStopsListening() {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            ActivityController<? extends MivorioActivity> controller = launcher(screen);
            MivorioActivity activity = controller.get();
            Intent text = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").addCategory(Intent.CATEGORY_DEFAULT);
            broadcasts.sendBroadcast(text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", "Heard"));
            ShadowLooper.idleMainLooper();
            assertEquals("Heard", title(activity));

            shadowOf(app).clearStartedServices();
            int unbound = shadowOf(app).getUnboundServiceConnections().size();
            controller.pause().stop();
            assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
            broadcasts.sendBroadcast(text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", "Not heard"));
            ShadowLooper.idleMainLooper();
            assertEquals("Heard", title(activity));
            // A list built from plain arrays is not expandable, so nothing is saved.
            assertNull(shadowOf(app).peekNextStartedService());
        }
    }
}
