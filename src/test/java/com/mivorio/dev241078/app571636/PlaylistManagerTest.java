/*
 * Drives the ten playlist manager services through Robolectric: each test builds a manager from an
 * intent, runs its start command, and then waits for the local broadcast it sends back. setUp
 * registers one receiver for every manager's five broadcast actions and collects them in a shared
 * list, which await polls and drains, so each assertion takes the first broadcast with the action
 * it names. The playlist each manager holds in a static slot is set and read by reflection through
 * stage and current, and the STATUS a manager writes to its shared preferences is read by
 * storedStatus. All tests share the Radio163931_track_* arrays, looked up by arrayId.
 */
package com.mivorio.dev241078.app571636;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the LOAD, EXPAND, SAVE and CANCEL jobs of all ten playlist manager services, started by
 * their intents as the screens start them, on the track arrays of Radio163931.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaylistManagerTest {
    /**
     * Each class is cast to an IntentService subclass in start and must declare a static playlist
     * setter and getter; only Radio163966 names them setLastPlaylist and getLastPlaylist, which
     * stage and current check for.
     */
    private static final Class<?>[] MANAGERS = {
            Radio163931_PlaylistManager.class, Radio163933_PlaylistManager.class,
            Radio163936_PlaylistManager.class, Radio163945_PlaylistManager.class,
            Radio163949_PlaylistManager.class, Radio163953_PlaylistManager.class,
            Radio163957_PlaylistManager.class, Radio163960_PlaylistManager.class,
            Radio163966_PlaylistManager.class, Radio164269_PlaylistManager.class};
    /**
     * Extra keys use this one prefix for every manager, while actions and broadcasts use the
     * per-manager prefix from prefix(); for example, FILENAME becomes
     * ...PlaylistManager.extra.FILENAME.
     */
    private static final String EXTRA = "com.mivorio.dev241078.app571636.PlaylistManager.extra.";
    /**
     * Every name here is registered for every manager in setUp, and a broadcast whose name is not
     * listed never reaches received.
     */
    private static final String[] BROADCASTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
            "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};

    private Application context;
    /**
     * The receiver fills this list on the main looper and await drains it; intents that no test
     * awaits stay here and appear in await's failure message.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private String[] files;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Only its length is used, as the expected size of a loaded playlist.
        files = context.getResources().getStringArray(arrayId("files"));
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // A broadcast carrying a category that the filter lacks would not match, so the default
        // category is added alongside the actions.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Class<?> manager : MANAGERS) {
            for (String broadcast : BROADCASTS) {
                // For example, Radio163931_PlaylistManager with PLAYLIST_SAVED gives
                // com.mivorio.dev241078.app571636.Radio163931.PlaylistManager.broadcast.PLAYLIST_SAVED.
                filter.addAction(prefix(manager) + "broadcast." + broadcast);
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsBackFreshUntilStale() throws Exception {
        // The station, set as the HTTP proxy, serves the arrays' .pls playlist.
        HttpServer station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path has a handler, and HttpServer answers any other path with not found, so
        // an expansion that asked for another playlist would fail.
        station.createContext("/radio163931.pls", exchange -> {
            // The single File1 entry is the URI later asserted at index 2 of the loaded playlist,
            // with a live type.
            byte[] body = "[playlist]\nFile1=http://radio.invalid:8000/live\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        station.start();
        // The proxy properties apply to the whole JVM, so the finally block clears them and stops
        // the server even when an assertion fails.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(station.getAddress().getPort()));
        try {
            expandSaveAndLoadEachManager();
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            station.stop(0);
        }
    }

    private void expandSaveAndLoadEachManager() throws Exception {
        // Gives bindService calls for AudioCacheService a ServiceBinder built on null, instead of
        // a running instance of that service.
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(new Intent(context, AudioCacheService.class),
                new ComponentName(context, AudioCacheService.class), new ServiceBinder<AudioCacheService>(null));
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // The file is written once and reused by every manager for the ERROR_LOADING case at the
        // end of the loop.
        try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        for (Class<?> manager : MANAGERS) {
            String filename = manager.getSimpleName() + ".json";
            // EXPAND needs a staged template; saveAndExpandErrorsAreBroadcast shows that with none
            // staged, the request reports ERROR_EXPANDING.
            stage(manager, template(manager));
            // A play request that waits for this screen's playlist.
            audio.withIntent(new Intent(audio.get().getPlayAction(), null, context, AudioService.class)
                    .putExtra("com.mivorio.dev241078.app571636.extra.PLAYLIST_ID", manager.getName())).startCommand(0, 1);
            Intent expand = action(manager, "EXPAND");
            expand.putExtra(EXTRA + "FILES_RES_ID", arrayId("files"));
            expand.putExtra(EXTRA + "TITLES_RES_ID", arrayId("titles"));
            expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrayId("descriptions"));
            expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrayId("types"));
            expand.putExtra(EXTRA + "FILENAME", filename);
            expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            // start builds a new service instance and sends start id 1; the same controller then
            // gets ids 2 to 6 for the later requests.
            ServiceController<? extends IntentService> service = start(manager, expand);
            // await matches by action, so the order in which EXPANDED and SAVED land in received
            // does not matter.
            assertEquals(manager.getName(), await(manager, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(filename, await(manager, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
            assertEquals("SAVED", storedStatus(manager));
            // The waiting play request gets the expanded playlist.
            assertEquals(current(manager), audio.get().getPlaylist());

            // Clearing the slot means the assertions on current() below prove that LOAD itself set
            // the playlist from the saved file.
            stage(manager, null);
            service.withIntent(load(manager, filename, null)).startCommand(0, 2);
            assertEquals(manager.getName(), await(manager, "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("FRESH", storedStatus(manager));
            Playlist loaded = current(manager);
            assertEquals(files.length, loaded.size());
            // Index 2 holds the stream that the station's .pls named, so the remote entry was
            // expanded before saving and survived the round trip.
            assertEquals("http://radio.invalid:8000/live", loaded.getItem(2).uri);
            assertTrue(loaded.getItem(2).type.isLive());
            assertEquals("Radio/radio_playlist", loaded.folder);

            // Two days old: refused under the default one-day age, accepted with the check off.
            File file = context.getFileStreamPath(filename);
            // 2 × 86,400,000 ms is 48 hours, 24 hours past a one-day limit.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
            // A null maxAge leaves the extra out, so the manager's default age applies.
            service.withIntent(load(manager, filename, null)).startCommand(0, 3);
            assertEquals("STALE", await(manager, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            service.withIntent(load(manager, filename, 0L)).startCommand(0, 4);
            await(manager, "PLAYLIST_LOADED");

            // The test never creates missing.json, so the manager reports NOT_FOUND.
            service.withIntent(load(manager, "missing.json", null)).startCommand(0, 5);
            assertEquals("NOT_FOUND", await(manager, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            // Passing 0 keeps the age out of the outcome, so the status comes from the unparsable
            // content alone.
            service.withIntent(load(manager, "broken.json", 0L)).startCommand(0, 6);
            assertEquals("ERROR_LOADING", await(manager, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            // The failed load replaces the STATUS that the earlier successful load stored.
            assertEquals("ERROR_LOADING", storedStatus(manager));
        }
        // Destroyed only after the loop, since one AudioService instance served the play requests
        // of all ten managers.
        audio.destroy();
    }

    @Test
    public void saveAndExpandErrorsAreBroadcast() throws Exception {
        // mkdirs makes folder.json a directory, so the second SAVE cannot open it as a file for
        // writing.
        assertTrue(new File(context.getFilesDir(), "folder.json").mkdirs());
        for (Class<?> manager : MANAGERS) {
            stage(manager, template(manager));
            Intent save = action(manager, "SAVE");
            // An empty filename is the first failing SAVE case.
            save.putExtra(EXTRA + "FILENAME", "");
            ServiceController<? extends IntentService> service = start(manager, save);
            // A failed save arrives as the general ERROR broadcast, with the cause in its STATUS
            // extra.
            assertEquals("ERROR_SAVING", await(manager, "ERROR").getStringExtra(EXTRA + "STATUS"));

            // A directory in the file's place makes the write fail.
            save = action(manager, "SAVE");
            save.putExtra(EXTRA + "FILENAME", "folder.json");
            service.withIntent(save).startCommand(0, 2);
            assertEquals("ERROR_SAVING", await(manager, "ERROR").getStringExtra(EXTRA + "STATUS"));
            assertEquals("ERROR_SAVING", storedStatus(manager));

            stage(manager, null);
            // This EXPAND has no resource-id extras and no staged template, and it is expected to
            // report ERROR_EXPANDING.
            service.withIntent(action(manager, "EXPAND")).startCommand(0, 3);
            assertEquals("ERROR_EXPANDING", await(manager, "ERROR").getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void cancelStopsLaterLoadsAndExpansions() throws Exception {
        for (Class<?> manager : MANAGERS) {
            stage(manager, template(manager));
            // CANCEL is the first request on the new instance; the EXPAND and LOAD sent later to
            // the same instance then report cancellation.
            ServiceController<? extends IntentService> service = start(manager, action(manager, "CANCEL"));
            Intent expand = action(manager, "EXPAND");
            expand.putExtra(EXTRA + "FILES_RES_ID", arrayId("files"));
            expand.putExtra(EXTRA + "TITLES_RES_ID", arrayId("titles"));
            expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrayId("descriptions"));
            expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrayId("types"));
            service.withIntent(expand).startCommand(0, 2);
            Intent error = await(manager, "ERROR");
            assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
            // The cancel error carries the manager's full class name as PLAYLIST_ID, the same id
            // the template was built with.
            assertEquals(manager.getName(), error.getStringExtra(EXTRA + "PLAYLIST_ID"));

            // The cancel is the only outcome reported; the next error is the next request's.
            service.withIntent(load(manager, "any.json", null)).startCommand(0, 3);
            // LOAD is also refused as CANCELLED_LOADING, so the cancel stays in effect beyond the
            // first request it stops.
            assertEquals("CANCELLED_LOADING", await(manager, "ERROR").getStringExtra(EXTRA + "STATUS"));
        }
    }

    private int arrayId(String kind) {
        // getIdentifier returns 0 when no array has that name; the assertion reports the missing
        // name instead of letting 0 reach an intent extra.
        int id = context.getResources().getIdentifier("Radio163931_track_" + kind, "array", context.getPackageName());
        assertTrue("Radio163931_track_" + kind, id != 0);
        return id;
    }

    private static String prefix(Class<?> manager) {
        // For example, Radio164269_PlaylistManager gives
        // com.mivorio.dev241078.app571636.Radio164269.PlaylistManager. with a trailing dot.
        return "com.mivorio.dev241078.app571636." + manager.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
    }

    private Intent action(Class<?> manager, String action) {
        // The component class routes the intent to the manager, and the action string selects the
        // job.
        return new Intent(prefix(manager) + "action." + action, null, context, manager);
    }

    private Intent load(Class<?> manager, String filename, Long maxAge) {
        Intent intent = action(manager, "LOAD");
        intent.putExtra(EXTRA + "FILENAME", filename);
        // Leaving the extra out on null lets the manager fall back to its own default age.
        if (maxAge != null) {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge.longValue());
        }
        return intent;
    }

    /** The template a screen stages before it sends EXPAND. */
    private Playlist template(Class<?> manager) {
        // The id is the manager's full class name, which is the value PLAYLIST_ID broadcasts are
        // compared with.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.assetFolder = "Radio/radio_playlist";
        expander.id = manager.getName();
        return expander.build();
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends IntentService> start(Class<?> manager, Intent intent) {
        ServiceController<? extends IntentService> service =
                Robolectric.buildService((Class<? extends IntentService>) manager, intent);
        // create runs onCreate before the first start command; later requests reuse this
        // controller with increasing start ids.
        service.create().startCommand(0, 1);
        return service;
    }

    private static void stage(Class<?> manager, Playlist playlist) throws Exception {
        // The setter is static, so invoke gets null as its target; passing a null playlist clears
        // the slot.
        String name = manager == Radio163966_PlaylistManager.class ? "setLastPlaylist" : "setCurrentPlaylist";
        Method setter = manager.getDeclaredMethod(name, Playlist.class);
        setter.setAccessible(true);
        setter.invoke(null, playlist);
    }

    private static Playlist current(Class<?> manager) throws Exception {
        String name = manager == Radio163966_PlaylistManager.class ? "getLastPlaylist" : "getCurrentPlaylist";
        Method getter = manager.getDeclaredMethod(name);
        getter.setAccessible(true);
        // A null playlist fails here, instead of as a NullPointerException later in the caller.
        Playlist playlist = (Playlist) getter.invoke(null);
        assertNotNull(playlist);
        return playlist;
    }

    private String storedStatus(Class<?> manager) {
        // Drops the trailing dot of the prefix, so Radio163931 gives
        // ...Radio163931.PlaylistManager as the preferences name.
        String prefs = prefix(manager).substring(0, prefix(manager).length() - 1);
        // Returns null when the manager never wrote a STATUS.
        return context.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /** Waits for the manager's worker thread to send the broadcast, and takes it. */
    private Intent await(Class<?> manager, String broadcast) throws InterruptedException {
        String action = prefix(manager) + "broadcast." + broadcast;
        // Ten-second deadline; each pass idles the main looper so that broadcasts posted from the
        // worker thread reach the receiver before the list is scanned.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    // The method returns right after the removal, so the iterator never advances
                    // over the changed list.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(5);
        }
        // Lists every unclaimed broadcast, which shows what arrived instead of the expected one.
        fail("no " + action + ", got " + received);
        return null;
    }
}
