package com.mivorio.dev241078.app571636;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio163936 from its launcher entry: playback through AudioService with the radio_controls
 * buttons, and track info. Its opening, refresh and leaving run in ExpandablePlaylistScreensTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class Radio163936Test {
    private static final String P = "com.mivorio.dev241078.app571636.";

    private Application app;
    private ServiceController<AudioService> audio;
    private ActivityController<Radio163936> controller;
    private Radio163936 activity;
    private int startId;
    private ServiceController<Radio163936_PlaylistManager> manager;
    private HttpServer server;
    private volatile String page = "";
    private final AtomicInteger hits = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new ServiceBinder<AudioCacheService>(null));
        audio = Robolectric.buildService(AudioService.class).create();
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), audio.get().onBind(start));

        // Its launcher entry, as the host lists it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent intent = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(Radio163936.class.getName())) {
                intent = new Intent(launcher).setClassName(app, info.activityInfo.name);
            }
        }
        assertTrue(intent != null);
        // The station, set as the HTTP proxy: its playlist and its stream's status page.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio163936.pls", exchange -> {
            byte[] body = "[playlist]\nFile1=http://radio.invalid:8000/live\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        app.getFileStreamPath("Radio163936_playlist.json").delete();
        controller = Robolectric.buildActivity(Radio163936.class, intent).setup();
        activity = controller.get();
        // The playlist manager finds no saved list and expands the arrays.
        awaitList();
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // The local broadcast manager and AudioService.instance outlive the test class.
        controller.close();
        audio.destroy();
        if (manager != null) {
            manager.destroy();
        }
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the AudioService and playlist manager requests the screen started. */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                audio.withIntent(intent).startCommand(0, ++startId);
            } else if (Radio163936_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                manager(intent);
            }
        }
        idle();
    }

    private void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(5);
            idle();
        }
    }

    /** Runs the screen's requests until its three tracks are listed. */
    private void awaitList() throws Exception {
        await(() -> {
            deliver();
            return list().getAdapter() != null && list().getAdapter().getItemCount() == 3;
        });
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    /** The track-info entry of a row's context menu, then the lookup, up to the info dialog. */
    private Dialog trackInfo(int position) throws Exception {
        // Robolectric's showDialog prepares a managed dialog only when it creates it; forgetting
        // the info dialog lets it be prepared again, as the platform does on each showDialog.
        activity.removeDialog(2);
        row(position).performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, menu.getListView().getAdapter().getCount());
        assertEquals(activity.getString(R.string.audio_context_menu_track_info), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        await(() -> ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog().isShowing());
        // (Robolectric's removeDialog forgets the dialog without dismissing it.)
        assertNull(shadowOf(activity).getDialogById(3));
        return ShadowDialog.getLatestDialog();
    }

    private static String field(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Runs a request on the screen's playlist manager, on its worker thread. */
    private void manager(Intent intent) {
        if (manager == null) {
            manager = Robolectric.buildService(Radio163936_PlaylistManager.class).create();
        }
        manager.withIntent(intent).startCommand(0, ++startId);
    }

    @Test
    public void tappedTrackPlaysThroughTheServiceAndTheControlsFollow() throws Exception {
        assertEquals("Remote tone", rowTitle(1));
        // Only what the screen handles is offered: no shuffle or repeat, and refresh alone in the menu.
        assertEquals(View.GONE, visibility(R.id.indicator_shuffle));
        assertEquals(View.GONE, visibility(R.id.indicator_repeat));
        assertEquals(1, ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().size());
        row(0).performClick();
        deliver();
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getPlaybackState());
        assertEquals("Tone", text(R.id.track_title));
        assertTrue(row(0).isActivated());
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));

        // Paused: play and pause swap and the time blinks; play resumes.
        click(R.id.pause);
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        int first = visibility(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != visibility(R.id.time_current));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getPlaybackState());
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        // Next and previous go through the service while it plays this playlist.
        click(R.id.next);
        assertEquals("Remote tone", text(R.id.track_title));
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertEquals("Tone", audio.get().getTrackTitle());
        click(R.id.stop);
        assertTrue(audio.get().isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));

        // While the service holds another screen's playlist, next only moves this list's cursor,
        // and that playlist's broadcasts don't reach the controls.
        Playlist other = new Playlist.PlaylistExpander("other.Radio", null)
                .expand(new String[]{"http://127.0.0.1:1/other.mp3"}, new String[]{"Other"}, null, null).build();
        audio.get().setPlaylist(other);
        audio.withIntent(new Intent(P + "audio.action.PLAY", null, app, AudioService.class)).startCommand(0, ++startId);
        idle();
        assertEquals("Other", audio.get().getTrackTitle());
        click(R.id.next);
        assertTrue(row(1).isActivated());
        assertTrue(audio.get().getPlaylist() == other);
        assertEquals("Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void trackInfoShowsTagsOrStreamStatusAndComesBackAfterRecreation() throws Exception {
        // An asset without tags: its title and description only.
        Dialog info = trackInfo(0);
        assertEquals("Tone", field(info, R.id.title_text));
        assertNull(field(info, R.id.artist_text));
        assertEquals("A short tone", field(info, R.id.description_text));
        info.dismiss();

        // A remote file's tags.
        DataSource remote = DataSource.toDataSource("http://radio.invalid/tone.wav", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        info = trackInfo(1);
        assertEquals("Remote tone", field(info, R.id.title_text));
        assertEquals("The Band", field(info, R.id.artist_text));
        assertNull(field(info, R.id.album_text));
        assertEquals("1999", field(info, R.id.year_text));

        // The dialog comes back with the recreated screen.
        controller.recreate();
        activity = controller.get();
        idle();
        // The platform shows a managed dialog again on recreation (Robolectric doesn't).
        activity.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != info);
        assertEquals("Remote tone", field(restored, R.id.title_text));
        assertEquals("The Band", field(restored, R.id.artist_text));
        restored.dismiss();
        awaitList();

        // A stream's status page: the song on the air and the figures.
        page = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>";
        info = trackInfo(2);
        String br = System.getProperty("line.separator");
        assertEquals("Live" + br + br + "Artist - Song", field(info, R.id.title_text));
        assertTrue(field(info, R.id.shoutcast_text), field(info, R.id.shoutcast_text).contains("128"));
        info.dismiss();

        // A page that is no status line: the title and description, and that stream is not asked again.
        page = "<html><body>Shoutcast server</body></html>";
        info = trackInfo(2);
        assertEquals("Live", field(info, R.id.title_text));
        assertNull(field(info, R.id.shoutcast_text));
        assertEquals("The station's live stream", field(info, R.id.description_text));
        info.dismiss();
        assertEquals(2, hits.get());
        info = trackInfo(2);
        assertEquals("Live", field(info, R.id.title_text));
        assertEquals(2, hits.get());
    }
}
