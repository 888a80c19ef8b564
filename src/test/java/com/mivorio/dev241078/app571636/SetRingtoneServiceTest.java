/*
 * Drives the ringtone service end to end under Robolectric, with an in-memory media store provider
 * that records each inserted row and captures the bytes written to it. A local broadcast receiver
 * records which outcome action the service sends. Each test starts the service through setSound,
 * which idles every looper so the work and the broadcast finish, then returns the last recorded
 * action. The success test then checks each row in insertion order: its folder, type flag, title,
 * name, MIME type and written bytes, and that each default sound points at its row. The failure
 * test checks that nothing was inserted.
 */
package com.mivorio.dev241078.app571636;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SetRingtoneServiceTest {
    private Application app;
    private MediaStoreProvider mediaStore;
    /**
     * Actions of every broadcast received so far, in arrival order; setSound takes the last one
     * off the end.
     */
    private final List<String> actions = new ArrayList<String>();

    /** Stands in for the platform's media store: keeps the inserted rows and what is written to them. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Row i of rows and buffer i of files belong together: both lists grow by one in insert,
         * and that row's URI id is i + 1.
         */
        final List<ContentValues> rows = new ArrayList<ContentValues>();
        final List<ByteArrayOutputStream> files = new ArrayList<ByteArrayOutputStream>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            files.add(new ByteArrayOutputStream());
            // The id is the new row count, so ids start at 1: the first insert returns id 1 and
            // the third returns id 3. getType undoes this with parseId minus 1.
            Uri row = ContentUris.withAppendedId(uri, rows.size());
            // Registering the buffer with the shadow resolver makes an output stream opened on
            // this row URI write into it, which is how the test later reads back the copied audio.
            shadowOf(getContext().getContentResolver()).registerOutputStream(row, files.get(files.size() - 1));
            return row;
        }

        @Override
        public String getType(Uri uri) {
            // Answers with the MIME type stored in the row; an id with no row, or id 0, makes get
            // throw IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The tests need only inserts: queries give no cursor, and updates and deletes change
            // nothing.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registered under the media store authority so that inserts into media store URIs resolve
        // to this provider.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Both outcome actions are collected, so a test can tell success from error by the last
        // action.
        IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev241078.app571636.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
    }

    // Starts the service as the screens do and waits for its worker and the broadcast
    private String setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev241078.app571636.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev241078.app571636.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_TYPE", type);
        // Start id 1 with no flags; create alone would not deliver the intent.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Idles every looper so that work posted to any of them, such as the service's worker,
        // runs before the main looper is idled to deliver the resulting broadcast.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Takes off the newest action; if no broadcast arrived the index is -1 and remove throws,
        // failing the test.
        return actions.remove(actions.size() - 1);
    }

    private byte[] asset(String path) throws Exception {
        InputStream in = app.getAssets().open(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads in 4096-byte chunks until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    // Serves the asset tone at /tone.wav on loopback; any other path is 404
    private HttpServer serveTone() throws Exception {
        final byte[] tone = asset("audio/tone.wav");
        // Port 0 lets the system pick a free loopback port, which the tests read back from
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/tone.wav");
            // A length of -1 sends the response with no body, so a 404 carries only its status.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? tone.length : -1);
            if (found) {
                exchange.getResponseBody().write(tone);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void tracksBecomeRingtoneAlarmAndNotification() throws Exception {
        HttpServer server = serveTone();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The cached copy is used instead of the URL, which is not served.
        AudioCacheMap cache = new AudioCacheMap(8, null);
        // The entry maps the unserved URL to a file name and marks it downloaded; the tone is then
        // written at the path getFilePath derives from it.
        cache.setFileName(base + "/cached.wav", "cached.wav");
        cache.setDownloaded(base + "/cached.wav", true);
        File cached = new File(cache.getFilePath(base + "/cached.wav"));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), asset("audio/tone.wav"));
        // Registered only for these calls; the finally block registers null under the same name so
        // that later code sees no cache.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            // The three calls run in this order, so rows 0, 1 and 2 are the ringtone asset, the
            // downloaded alarm and the cached notification.
            assertEquals("com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_SET",
                    setSound(new AudioItem("tone.wav", "Tone", "", AudioItem.Type.ASSET), "audio", RingtoneManager.TYPE_RINGTONE));
            assertEquals("com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_SET",
                    setSound(new AudioItem(base + "/tone.wav", "Alarm tone", "", AudioItem.Type.FILE), null, RingtoneManager.TYPE_ALARM));
            assertEquals("com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_SET",
                    setSound(new AudioItem(base + "/cached.wav", "Cached", "", AudioItem.Type.FILE), null, RingtoneManager.TYPE_NOTIFICATION));
        } finally {
            server.stop(0);
            AudioCacheService.registerCache("audio_cache.dat", null);
        }

        // The three arrays are indexed alike: index i gives row i's folder, the one flag that must
        // be true, and its sound type.
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_ALARMS, Environment.DIRECTORY_NOTIFICATIONS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.Audio.AudioColumns.IS_NOTIFICATION};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_NOTIFICATION};
        for (int i = 0; i < 3; i++) {
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // For i = 2, the notification was the third insert, so its row id is 3 and the default
            // notification URI must end in 3.
            assertEquals(i + 1, ContentUris.parseId(sound));
            ContentValues row = mediaStore.rows.get(i);
            assertEquals(folders[i], row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            for (String flag : flags) {
                // Only the row's own flag may be true; the assertion message names the flag that
                // failed.
                assertEquals(flag, flag.equals(flags[i]), row.getAsBoolean(flag));
            }
            // The bytes written through the registered buffer equal the asset whether they were
            // copied from assets, downloaded, or read from the cache.
            assertArrayEquals(asset("audio/tone.wav"), mediaStore.files.get(i).toByteArray());
        }
        // The alarm row's title comes from the item's title, not from its URL.
        assertEquals("Alarm tone", mediaStore.rows.get(1).getAsString(MediaStore.MediaColumns.TITLE));
        // The asset keeps its own file name, and its MIME type follows from it, as the remote file's does
        assertEquals("tone.wav", mediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("audio/x-wav", mediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // For the downloaded alarm, the display name equals its URL's last path segment, tone.wav.
        assertEquals("tone.wav", mediaStore.rows.get(1).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Test
    public void liveStreamOrMissingFileEndsInError() throws Exception {
        HttpServer server = serveTone();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // A stream item, a URL the server answers with 404, and an asset name with no asset
            // behind it each end in the error action.
            assertEquals("com.mivorio.dev241078.app571636.SetRingtoneService.ERROR",
                    setSound(new AudioItem(base + "/tone.wav", "Live", "", AudioItem.Type.STREAM), null, RingtoneManager.TYPE_NOTIFICATION));
            assertEquals("com.mivorio.dev241078.app571636.SetRingtoneService.ERROR",
                    setSound(new AudioItem(base + "/gone.mp3", "Gone", "", AudioItem.Type.FILE), null, RingtoneManager.TYPE_NOTIFICATION));
            assertEquals("com.mivorio.dev241078.app571636.SetRingtoneService.ERROR",
                    setSound(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET), "audio", RingtoneManager.TYPE_NOTIFICATION));
        } finally {
            server.stop(0);
        }
        // No failing call inserts a row, and the default notification sound still reads as null.
        assertTrue(mediaStore.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
