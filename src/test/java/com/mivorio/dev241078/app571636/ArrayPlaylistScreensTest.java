package com.mivorio.dev241078.app571636;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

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
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of the screens whose playlist is built from plain arrays (Radio163931, Radio163953,
 * Radio163957, Radio163960, Radio163966 and Radio164269), each screen started from its launcher
 * entry with AudioService bound as the app binds it; every scenario runs over all of them.
 * Their track arrays hold an asset, a remote file and a live stream (no remote playlist, so the
 * lists are not expandable).
 */
@RunWith(RobolectricTestRunner.class)
public class ArrayPlaylistScreensTest {
    private static final String PREFIX = "com.mivorio.dev241078.app571636.";
    private static final String FILE_URL = "http://radio.invalid/tones/evening.mp3";
    private static final List<Class<? extends Activity>> SCREENS = new ArrayList<Class<? extends Activity>>();

    static {
        SCREENS.add(Radio163931.class);
        SCREENS.add(Radio163953.class);
        SCREENS.add(Radio163957.class);
        SCREENS.add(Radio163960.class);
        SCREENS.add(Radio163966.class);
        SCREENS.add(Radio164269.class);
    }

    private Application app;
    private ServiceController<AudioService> audio;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private int startId;
    private final List<Intent> otherServices = new ArrayList<Intent>();
    private HttpServer server;
    private volatile String statusPage;
    private final AtomicInteger statusRequests = new AtomicInteger();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                new ServiceBinder<AudioCacheService>(null));
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public MediaInfo get(DataSource source) {
                return new MediaInfo(60000, 0);
            }
        });
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // The local broadcast manager and AudioService.instance outlive the test class.
        for (ActivityController<?> controller : screens) {
            controller.close();
        }
        audio.destroy();
        ShadowLooper.idleMainLooper();
    }

    /** Launches the screen as its launcher entry does, with a service that plays nothing yet. */
    private ActivityController<? extends Activity> launch(Class<? extends Activity> screen) {
        audio.get().stopPlayback();
        audio.get().setPlaylist(null);
        ShadowToast.reset();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, launcher).setup();
        screens.add(controller);
        deliver();
        return controller;
    }

    /**
     * Runs the main looper and hands the intents the screen started for AudioService to it; the
     * other started intents are kept in otherServices.
     */
    private void deliver() {
        for (int round = 0; round < 4; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent() != null && AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                    audio.withIntent(intent).startCommand(0, ++startId);
                } else if (!AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
                    otherServices.add(intent);
                }
            }
        }
    }

    private static void close(ActivityController<? extends Activity> controller) {
        controller.pause().stop().destroy();
    }

    private static RecyclerView list(Activity activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private static AudioItem item(Activity activity, int row) {
        return ((PlaylistAdapter) list(activity).getAdapter()).getItem(row);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The context menu of a row, filled as the framework fills it on a long press. */
    private static ContextMenuBuilder contextMenu(Activity activity, int row) {
        View view = list(activity).getChildAt(row);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        shadowOf(view).getOnCreateContextMenuListener().onCreateContextMenu(menu, view, null);
        return menu;
    }

    private static void choose(Activity activity, int row, int group) {
        ContextMenuBuilder menu = contextMenu(activity, row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        fail("no context menu group " + group);
    }

    private SharedPreferences audioPrefs() {
        return app.getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE);
    }

    private Intent sent() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void broadcast(String action, String extra, String value) {
        Intent intent = new Intent(PREFIX + "broadcast." + action).addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra." + extra, value);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        deliver();
    }

    /** Waits, running the main looper, until a track info dialog (not the progress one) shows. */
    private static Dialog infoDialog() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(5);
        }
        fail("no track info dialog");
        return null;
    }

    /**
     * Closes the info dialog. Robolectric's showDialog prepares a managed dialog only when it
     * creates it, where Android prepares it on every showing, so the dialog is also dropped.
     */
    private static void closeInfo(Activity activity, Dialog dialog) {
        dialog.dismiss();
        activity.removeDialog(2);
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

    private String startStatusServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                statusRequests.incrementAndGet();
                byte[] body = statusPage.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @Test
    public void opensFromLauncherWithItsPlaylistListed() {
        List<String> launchers = new ArrayList<String>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0)) {
            launchers.add(info.activityInfo.name);
        }
        for (Class<? extends Activity> screen : SCREENS) {
            assertTrue(screen.getName(), launchers.contains(screen.getName()));
            ActivityController<? extends Activity> controller = launch(screen);
            Activity activity = controller.get();
            assertEquals("Radio " + screen.getSimpleName().substring(5), activity.getTitle().toString());
            RecyclerView recycler = list(activity);
            assertEquals(3, recycler.getAdapter().getItemCount());
            assertEquals("Morning tone", text(recycler.getChildAt(0), R.id.row_title));
            assertEquals("The same tone, as a download", text(recycler.getChildAt(1), R.id.row_description));
            assertEquals("Live", text(recycler.getChildAt(2), R.id.row_title));
            assertEquals("No track", text(activity, R.id.track_title));
            // Built from the arrays at once: no playlist manager is asked, and the list is not
            // expandable, so the menu has no refresh action.
            assertTrue(otherServices.isEmpty());
            assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
            assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.share).isVisible());
            // The service took the screen's playlist on connecting, as it held none.
            assertEquals(screen.getName(), audio.get().getPlaylist().id);
            assertEquals(3, audio.get().getPlaylist().size());
            close(controller);
        }
    }

    @Test
    public void tappedRowAndPlayButtonPlayThroughTheService() {
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = launch(screen);
            Activity activity = controller.get();
            list(activity).getChildAt(1).performClick();
            deliver();
            assertTrue(screen.getName(), audio.get().isPlaying());
            assertEquals("Evening tone", audio.get().getCurrentItem().title);
            assertEquals("Evening tone", text(activity, R.id.track_title));
            assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
            assertTrue(list(activity).getChildAt(1).isActivated());

            // The time follows the service's position broadcasts.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertEquals("0:02", text(activity, R.id.time_current));

            // Paused: play and pause swap, and the time blinks.
            click(activity, R.id.pause);
            deliver();
            assertTrue(audio.get().isPaused());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
            View time = activity.findViewById(R.id.time_current);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertEquals(View.INVISIBLE, time.getVisibility());
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertEquals(View.VISIBLE, time.getVisibility());

            // The play button resumes the current track, and the blinking stops.
            click(activity, R.id.play);
            deliver();
            assertTrue(audio.get().isPlaying());
            assertEquals("Evening tone", audio.get().getCurrentItem().title);
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
            assertEquals(View.VISIBLE, time.getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
            close(controller);
        }
    }

    @Test
    public void prevNextMoveTheListsCursorUnlessTheServicePlaysThisList() {
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = launch(screen);
            Activity activity = controller.get();
            // Another screen's list is in the service: the buttons only move this list's cursor.
            Playlist other = new Playlist.PlaylistExpander("other.Screen", null).expand(new String[]{FILE_URL},
                    new String[]{"Other"}, new String[]{""}, new String[]{"file"}).build();
            audio.get().setPlaylist(other);
            click(activity, R.id.next);
            click(activity, R.id.next);
            deliver();
            assertTrue(list(activity).getChildAt(1).isActivated());
            click(activity, R.id.prev);
            deliver();
            assertTrue(list(activity).getChildAt(0).isActivated());
            assertTrue(audio.get().getPlaylist() == other);
            assertTrue(audio.get().isStopped());

            // Once it plays this list, they go through the service.
            list(activity).getChildAt(1).performClick();
            deliver();
            click(activity, R.id.next);
            deliver();
            assertEquals("Live", audio.get().getCurrentItem().title);
            assertEquals("Live", text(activity, R.id.track_title));
            assertTrue(audio.get().isStreaming());
            click(activity, R.id.prev);
            deliver();
            assertEquals("Evening tone", text(activity, R.id.track_title));
            click(activity, R.id.pause);
            deliver();
            assertTrue(audio.get().isPaused());
            // Stop clears the title and the time.
            click(activity, R.id.stop);
            deliver();
            assertTrue(audio.get().isStopped());
            assertEquals("", text(activity, R.id.track_title));
            assertEquals("0:00", text(activity, R.id.time_current));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            close(controller);
        }
    }

    @Test
    public void shuffleAndRepeatAreSavedAndToldFromIndicatorsAndMenu() {
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = launch(screen);
            Activity activity = controller.get();
            Playlist playlist = audio.get().getPlaylist();
            click(activity, R.id.indicator_shuffle);
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            assertEquals("SHUFFLE", audioPrefs().getString("PLAYLIST_MODE", null));
            assertEquals(Playlist.PlaybackOrder.SHUFFLE, playlist.playbackOrder);
            click(activity, R.id.indicator_repeat);
            assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
            assertEquals("ONE_TRACK", audioPrefs().getString("REPEAT_MODE", null));
            assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);

            // The options menu sets the modes without a toast.
            int toasts = ShadowToast.shownToastCount();
            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
            assertEquals("SEQUENTIAL", audioPrefs().getString("PLAYLIST_MODE", null));
            assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, playlist.playbackOrder);
            shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
            assertEquals("ALL_TRACKS", audioPrefs().getString("REPEAT_MODE", null));
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
            shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
            assertEquals("OFF", audioPrefs().getString("REPEAT_MODE", null));
            assertEquals(toasts, ShadowToast.shownToastCount());
            close(controller);
        }
    }

    @Test
    public void refreshExpandsThePlaylistAgainInItsManager() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = launch(screen);
            Activity activity = controller.get();
            AudioItem before = item(activity, 0);
            otherServices.clear();
            // Chosen as the menu would offer it for an expandable list.
            shadowOf(activity).clickMenuItem(R.id.refresh);
            deliver();
            assertEquals(1, otherServices.size());
            Intent expand = otherServices.get(0);
            String manager = screen.getName() + "_PlaylistManager";
            assertEquals(manager, expand.getComponent().getClassName());
            assertEquals(PREFIX + screen.getSimpleName() + ".PlaylistManager.action.EXPAND", expand.getAction());

            @SuppressWarnings("unchecked")
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(manager);
            Robolectric.buildService(type, expand).create().startCommand(0, 1);
            long end = System.currentTimeMillis() + 10000;
            while (item(activity, 0) == before && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(5);
            }
            // The expanded list replaced the shown one and the service's, and was saved.
            assertNotSame(before, item(activity, 0));
            assertEquals("Morning tone", item(activity, 0).title);
            assertEquals(3, list(activity).getAdapter().getItemCount());
            assertTrue(audio.get().getPlaylist().getItem(0) == item(activity, 0));
            end = System.currentTimeMillis() + 10000;
            while (!app.getFileStreamPath(screen.getSimpleName() + "_playlist.json").exists()
                    && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            assertTrue(app.getFileStreamPath(screen.getSimpleName() + "_playlist.json").exists());
            close(controller);
        }
    }

    @Test
    public void trackInfoShowsStreamStatusOrTagsAndFallsBackOnAFailedLookup() throws Exception {
        String liveUrl = startStatusServer();
        DataSource file = DataSource.toDataSource(FILE_URL, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        tagAssets();
        String eol = System.getProperty("line.separator");
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = launch(screen);
            Activity activity = controller.get();
            statusRequests.set(0);
            item(activity, 2).uri = liveUrl;

            // A live stream: its status page.
            statusPage = "<html><body>7,1,20,100,5,128,Some Song</body></html>";
            choose(activity, 2, 6);
            assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
            Dialog dialog = infoDialog();
            assertEquals(screen.getName(), "Live\n\nSome Song", text(dialog, R.id.title_text));
            assertEquals("The stream is online" + eol + "Listeners: 7 (5 unique)" + eol + "Peak listeners: 20" + eol
                    + "Maximum listeners: 100" + eol + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
            closeInfo(activity, dialog);

            // A page that is no status line: the title alone, and the stream is not asked again.
            statusPage = "<html><body>Radio server</body></html>";
            choose(activity, 2, 6);
            dialog = infoDialog();
            assertEquals("Live", text(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals("The station's live stream", text(dialog, R.id.description_text));
            closeInfo(activity, dialog);
            choose(activity, 2, 6);
            dialog = infoDialog();
            assertEquals("Live", text(dialog, R.id.title_text));
            assertEquals(2, statusRequests.get());
            closeInfo(activity, dialog);

            // A remote file: its tags.
            choose(activity, 1, 6);
            dialog = infoDialog();
            assertEquals("Evening tone", text(dialog, R.id.title_text));
            assertEquals("Tone Artist", text(dialog, R.id.artist_text));
            assertEquals("Tones", text(dialog, R.id.album_text));
            assertEquals("2001", text(dialog, R.id.year_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            closeInfo(activity, dialog);

            // An asset: its tags, read from the app's assets.
            choose(activity, 0, 6);
            dialog = infoDialog();
            assertEquals("Morning tone", text(dialog, R.id.title_text));
            assertEquals("Tone Artist", text(dialog, R.id.artist_text));
            assertEquals("2001", text(dialog, R.id.year_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
            assertEquals("A short tone", text(dialog, R.id.description_text));
            closeInfo(activity, dialog);
            close(controller);
        }
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = launch(screen);
            Activity activity = controller.get();
            // Nothing current: the app's name.
            shadowOf(activity).clickMenuItem(R.id.share);
            Intent send = sent();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertEquals("Listening to Radio", send.getStringExtra(Intent.EXTRA_TEXT));

            // While playing: the service's title and the track's address.
            list(activity).getChildAt(1).performClick();
            deliver();
            shadowOf(activity).clickMenuItem(R.id.share);
            assertEquals("Listening to Evening tone " + FILE_URL, sent().getStringExtra(Intent.EXTRA_TEXT));

            // A row's context menu: that track, an asset without an address.
            choose(activity, 0, 4);
            assertEquals("Listening to Morning tone", sent().getStringExtra(Intent.EXTRA_TEXT));
            // A stream's text carries its address.
            choose(activity, 2, 4);
            assertEquals("Listening to Live http://radio.invalid:8000/live", sent().getStringExtra(Intent.EXTRA_TEXT));
            close(controller);
        }
    }

    @Test
    public void soundSettingsAreNotOfferedByTheseScreens() {
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = launch(screen);
            Activity activity = controller.get();
            // Ringtone, notification and alarm are switched off in the screens' code: each row
            // offers track info and share only.
            for (int row = 0; row < 3; row++) {
                ContextMenuBuilder menu = contextMenu(activity, row);
                assertEquals(2, menu.size());
                assertEquals(6, menu.getItem(0).getGroupId());
                assertEquals(4, menu.getItem(1).getGroupId());
            }
            // The ringtone, notification and alarm groups do nothing.
            for (int group = 1; group <= 3; group++) {
                RoboMenuItem item = new RoboMenuItem(1);
                item.setGroupId(group);
                assertTrue(activity.onContextItemSelected(item));
            }
            assertNull(sent());
            deliver();
            assertTrue(otherServices.isEmpty());
            close(controller);
        }
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() {
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = launch(screen);
            shadowOf(controller.get()).clickMenuItem(R.id.goto_current_track);
            assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
            close(controller);
        }
    }

    @Test
    public void recreationBringsBackTheTrackInfoDialogAndTheTitle() throws Exception {
        DataSource file = DataSource.toDataSource(FILE_URL, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = launch(screen);
            broadcast("ERROR", "ERROR_MESSAGE", "Station unreachable");
            assertEquals("Station unreachable", text(controller.get(), R.id.track_title));
            choose(controller.get(), 1, 6);
            Dialog before = infoDialog();

            controller.recreate();
            deliver();
            Activity activity = controller.get();
            assertEquals("Station unreachable", text(activity, R.id.track_title));
            // Android shows a managed dialog that was showing again after recreation (Robolectric's
            // showDialog keeps no managed dialogs to restore), filled from the saved state.
            activity.showDialog(2);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertNotSame(before, dialog);
            assertEquals("Evening tone", text(dialog, R.id.title_text));
            assertEquals("Tone Artist", text(dialog, R.id.artist_text));
            assertEquals(3, list(activity).getAdapter().getItemCount());
            closeInfo(activity, dialog);
            // A progress dialog shown again without a lookup in flight goes away, with a toast
            // where the screen has one (Radio163931 has none).
            activity.showDialog(3);
            ShadowLooper.idleMainLooper();
            assertNull(shadowOf(activity).getDialogById(3));
            assertEquals(screen == Radio163931.class ? null : "Unable to get the track info",
                    ShadowToast.getTextOfLatestToast());
            close(controller);
        }
    }

    @Test
    public void leavingUnbindsTheServiceAndStopsListening() {
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = launch(screen);
            Activity activity = controller.get();
            int unbound = shadowOf(app).getUnboundServiceConnections().size();
            otherServices.clear();
            controller.pause().stop();
            deliver();
            assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
            // The receivers are gone: a broadcast no longer reaches the screen.
            broadcast("ERROR", "ERROR_MESSAGE", "Station unreachable");
            assertEquals("No track", text(activity, R.id.track_title));
            // A list built from the arrays is not saved.
            assertTrue(otherServices.isEmpty());
            controller.destroy();
        }
    }
}
