/*
 * Drives the audio cache under Robolectric. Each test builds an AudioCacheService, sends it action
 * intents, then runs by hand whichever helper service it started and waits for the local
 * broadcasts that report the outcome. A loopback HttpServer on a system-chosen port serves a
 * 3000-byte track, an HTML page, a 500 response and a slow stream that holds back most of its body
 * until a latch opens. One receiver, registered in setUp, collects every broadcast into a list
 * that await polls while idling the main looper. Controllers are recorded so tearDown can destroy
 * them, and the latch is opened before the server stops.
 */
package com.mivorio.dev241078.app571636;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache jobs through AudioCacheService's start intents, with its FileDownloader,
 * AudioCacheSaver and AudioCacheLoader run on the intents it starts, against a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix shared by every action, extra and broadcast name built here.
     */
    private static final String P = "com.mivorio.dev241078.app571636.";

    private HttpServer server;
    private String base;
    private Application app;
    /**
     * The receiver adds to this list on the main looper, and await searches and prunes it.
     * Iteration over a copy-on-write list runs on a snapshot, so the remove inside await's loop
     * does not throw ConcurrentModificationException.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();
    /**
     * The /slow.mp3 handler waits on this after its first 1000 bytes. cancelStopsDownload counts
     * it down, and tearDown counts it down again so a handler still waiting is let go.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every controller that cacheService creates, so tearDown can destroy them all;
     * cacheMapSavedAndLoadedBack removes the one it destroys itself.
     */
    private final List<ServiceController<AudioCacheService>> services = new CopyOnWriteArrayList<ServiceController<AudioCacheService>>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool of threads lets a blocked /slow.mp3 handler wait without holding up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", exchange -> reply(exchange, 200, "audio/mpeg", new byte[3000]));
        // Status 200 but a text/html type, so refusedTypeAndServerErrorEndInError can check that a
        // non-audio type still ends in ERROR.
        server.createContext("/page.mp3", exchange -> reply(exchange, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/broken.mp3", exchange -> reply(exchange, 500, "audio/mpeg", new byte[10]));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces 200000 bytes but sends only 1000 before waiting. The download stays in
            // DOWNLOADING, with a PROGRESS broadcast, until the latch opens.
            exchange.sendResponseHeaders(200, 200000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[1000]);
            out.flush();
            // If the 10-second wait times out, the rest of the body is still written. Any
            // exception, such as the client having gone, is swallowed.
            try {
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[199000]);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(P + "FileDownloader.broadcast.ERROR");
        filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The local broadcast manager outlives the test, so its receivers are taken away.
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Lets a /slow.mp3 handler that is still waiting go before the server stops.
        release.countDown();
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Passing the body length sets a fixed Content-Length, so the whole body is written before
        // the exchange is closed.
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * Anything started while the service was created is cleared, so runStarted only sees services
     * started by the intents each test sends afterwards.
     */
    private ServiceController<AudioCacheService> cacheService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        shadowOf(app).clearStartedServices();
        return controller;
    }

    private void send(ServiceController<AudioCacheService> controller, String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        if (extra != null) {
            intent.putExtra(P + "extra." + extra, value);
        }
        // Delivers the intent through onStartCommand with flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    // Runs the next service the cache service started, as the system would, and returns it
    private <T extends Service> ServiceController<T> runStarted(Class<T> type) {
        // Takes the oldest started intent off the shadow application's queue and checks that the
        // cache service started the expected class next.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The helper is built with the started intent, so it receives that intent's action and
        // extras.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private Intent await(String action) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart, which is about ten seconds in all. Each round idles
        // the main looper so that broadcasts posted to it are delivered before the list is
        // searched.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) {
                    // The matched intent is removed, so a later await for the same action needs a
                    // new broadcast.
                    broadcasts.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        fail("no broadcast " + action);
        return null;
    }

    /**
     * Waits the same ten seconds for a file that is deleted on another thread, then asserts that
     * it is gone.
     */
    private void awaitGone(File file) throws InterruptedException {
        for (int i = 0; i < 1000 && file.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(file.exists());
    }

    /**
     * Runs a full download of uri through FileDownloader and returns the cache path carried by the
     * DOWNLOADED broadcast.
     */
    private String download(ServiceController<AudioCacheService> controller, String uri) throws Exception {
        send(controller, "DOWNLOAD", "FROM_URI", uri);
        runStarted(FileDownloader.class);
        return await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
    }

    @Test
    public void downloadLandsInCacheAndAutoplays() throws Exception {
        AudioCacheService service = cacheService().get();
        String uri = base + "/track.mp3";
        Intent play = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        // An immutable PendingIntent for a START action is passed as the autoplay intent. Once the
        // download finishes, the cache service should start it, and the START check below looks
        // for that.
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 1);
        runStarted(FileDownloader.class);
        String path = await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");

        // 3000 is the size of the /track.mp3 body, so the whole file was written to the cache.
        assertEquals(3000, new File(path).length());
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertEquals(path, service.getFilePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertTrue(service.getCacheItem(uri).cached);
        // The autoplay PendingIntent was sent, so the next started service carries the START
        // action.
        assertEquals(P + "AudioCache.action.START", shadowOf(app).getNextStartedService().getAction());

        // A cached file is not fetched again.
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri), 0, 2);
        assertEquals(path, await(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        // Nor does it hold the service in the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedTypeAndServerErrorEndInError() throws Exception {
        ServiceController<AudioCacheService> controller = cacheService();
        // Both the HTML page and the 500 response must end in ERROR with a non-empty message and
        // the uri as FILE, and leave no file at the cache path.
        for (String name : new String[] {"/page.mp3", "/broken.mp3"}) {
            String uri = base + name;
            send(controller, "DOWNLOAD", "FROM_URI", uri);
            runStarted(FileDownloader.class);
            Intent error = await(P + "AudioCache.broadcast.ERROR");
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
            assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
            assertEquals(CacheItem.CacheState.ERROR, controller.get().getCacheItem(uri).state);
            assertFalse(controller.get().getCacheItem(uri).cached);
            assertFalse(new File(controller.get().getFilePath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsDownload() throws Exception {
        ServiceController<AudioCacheService> controller = cacheService();
        String uri = base + "/slow.mp3";
        send(controller, "DOWNLOAD", "FROM_URI", uri);
        // The downloader is kept so that the cancel intent can be delivered to the same running
        // instance.
        ServiceController<FileDownloader> downloader = runStarted(FileDownloader.class);
        // The first PROGRESS arrives once the 1000 bytes sent before the latch are read, so the
        // item is DOWNLOADING at that point.
        await(P + "FileDownloader.broadcast.PROGRESS");
        assertEquals(CacheItem.CacheState.DOWNLOADING, controller.get().getCacheItem(uri).state);

        // cancelDownload reaches the downloader by starting FileDownloader with a CANCEL action,
        // and that intent is handed to the running instance below.
        controller.get().cancelDownload(uri);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        downloader.withIntent(cancel).startCommand(0, 2);
        downloader.destroy();
        // The latch opens only after the cancel and destroy, so the rest of the body goes to a
        // download that is already cancelled.
        release.countDown();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheState.CANCELLED, controller.get().getCacheItem(uri).state);
        // The partial file is removed off the main thread, so its removal is awaited rather than
        // checked at once.
        awaitGone(new File(controller.get().getFilePath(uri)));
        assertFalse(controller.get().getCacheItem(uri).cached);
    }

    @Test
    public void cancelWithNoExtrasIsReportedOnceAndIsNoDownload() throws Exception {
        // A downloader that receives CANCEL with no extras, with no download ever started.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        downloader.withIntent(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)).startCommand(0, 1);
        // The worker has taken the cancel off its queue when its looper is idle.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        // mServiceLooper is a private field of IntentService, read by reflection so the worker
        // thread's looper can be idled.
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(downloader.get())).idle();
        // Idling the main looper then delivers any local broadcasts that the worker posted.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        // Exactly one broadcast, CANCELLED, with no PROGRESS, ERROR or second CANCELLED.
        assertEquals(Arrays.asList(P + "FileDownloader.broadcast.CANCELLED"), actions);
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        ServiceController<AudioCacheService> controller = cacheService();
        String uri = base + "/track.mp3";
        String path = download(controller, uri);

        send(controller, "DELETE", "FROM_URI", uri);
        assertEquals(path, await(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(controller.get().getCacheItem(uri).cached);
        // After deletion the item is still in the map, back in the READY state.
        assertEquals(CacheItem.CacheState.READY, controller.get().getCacheItem(uri).state);
        // Nothing is left to delete.
        assertFalse(controller.get().deleteCachedFile(uri));
    }

    @Test
    public void cacheMapSavedAndLoadedBack() throws Exception {
        ServiceController<AudioCacheService> first = cacheService();
        // Selecting a cache starts AudioCacheLoader. Its first load of test_cache.dat reports
        // ERROR, which is awaited here so it is not taken for a later result.
        first.get().selectCache("test_cache.dat");
        runStarted(AudioCacheLoader.class);
        await(P + "AudioCache.broadcast.ERROR");
        String uri = base + "/track.mp3";
        String path = download(first, uri);

        // SAVE_CACHE starts AudioCacheSaver, which reports the file name in its SAVED broadcast.
        send(first, "SAVE_CACHE", null, null);
        runStarted(AudioCacheSaver.class);
        assertEquals("test_cache.dat", await(P + "AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        // Unchanged since that save: ONLY_IF_CHANGED saves nothing.
        first.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 2);
        assertNull(shadowOf(app).getNextStartedService());
        first.destroy();
        // Removed from the list so that tearDown does not destroy it a second time.
        services.remove(first);
        // With the registration for test_cache.dat cleared, the checks on the second service rest
        // on what AudioCacheLoader reads back.
        AudioCacheService.registerCache("test_cache.dat", null);

        ServiceController<AudioCacheService> second = cacheService();
        second.get().selectCache("test_cache.dat");
        runStarted(AudioCacheLoader.class);
        assertEquals("test_cache.dat", await(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(second.get().getCacheItem(uri).cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.get().getCacheItem(uri).state);
        assertEquals(path, second.get().getFilePath(uri));

        // An explicit LOAD_CACHE reloads the same file, and the item is still cached afterwards.
        send(second, "LOAD_CACHE", null, null);
        runStarted(AudioCacheLoader.class);
        await(P + "AudioCache.broadcast.LOADED");
        assertTrue(second.get().getCacheItem(uri).cached);
    }

    @Test
    public void screenCacheFileMergedAndDeleted() throws Exception {
        // A separate map with one downloaded entry is saved as Radio_cache.dat through
        // AudioCacheSaver and then unregistered, so only its file remains.
        AudioCacheMap screenCache = new AudioCacheMap(10, null);
        screenCache.setFileName("http://old/a.mp3", "a.mp3");
        screenCache.setDownloaded("http://old/a.mp3", true);
        AudioCacheService.registerCache("Radio_cache.dat", screenCache);
        Robolectric.buildService(AudioCacheSaver.class, new Intent(app, AudioCacheSaver.class)
                .putExtra(P + "extra.FILENAME", "Radio_cache.dat")).create().startCommand(0, 1);
        await(P + "AudioCacheSaver.broadcast.SAVED");
        AudioCacheService.registerCache("Radio_cache.dat", null);
        File screenFile = app.getFileStreamPath("Radio_cache.dat");
        assertTrue(screenFile.exists());

        ServiceController<AudioCacheService> controller = cacheService();
        AudioCacheService service = controller.get();
        service.selectCache("merged_cache.dat");
        runStarted(AudioCacheLoader.class);
        await(P + "AudioCache.broadcast.ERROR");
        // This entry is set before the merge. The QUEUED check below shows that merging keeps
        // entries the merged file does not have.
        service.setItemState("http://new/b.mp3", CacheItem.CacheState.QUEUED);

        // mergeAndDelete starts a loader for the other file. The LOADED broadcast names that file,
        // its entry joins the current map, and the file is then deleted.
        service.mergeAndDelete("Radio_cache.dat");
        runStarted(AudioCacheLoader.class);
        assertEquals("Radio_cache.dat", await(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.getCacheItem("http://old/a.mp3").cached);
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem("http://new/b.mp3").state);
        awaitGone(screenFile);

        // A merged file is not looked for again, nor is the current cache merged into itself.
        service.mergeAndDelete("Radio_cache.dat");
        service.mergeAndDelete("merged_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
