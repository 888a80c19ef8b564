/*
 * Exercises the three track-info background tasks against a loopback server and Robolectric's
 * media metadata shadow. Live-stream lookups go through lookUp, whose listener records either the
 * parsed AudioInfo or an error string of code and URL. The server answers /7.html with whatever
 * status and page the test last set. finish waits for a task's background work, then idles the
 * main looper so that listener callbacks run before the assertions. The tag tests register
 * metadata or an exception for each data source in the shadow retriever, and read the last
 * TrackInfo a shared listener received.
 */
package com.mivorio.dev241078.app571636;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track-info lookups as the screens start them: a live stream's status page served on
 * loopback, and an asset's and a remote file's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads status and page, which the test thread
     * sets between lookups.
     */
    private volatile int status;
    private volatile String page;
    /**
     * Listener calls of the latest lookup in order: each is an AudioInfo, or a String made of the
     * error code, a space and the URL.
     */
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only paths starting with /7.html have a handler, and the stream lookups reach it, as the
        // tests' results show; any other path gets the server's default 404.
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = page.getBytes("UTF-8");
                // Each request reads the current fields, so one server covers every case within a
                // test.
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUrl(int port) {
        // The stream address handed to the task; the status page is looked up on the same host and
        // port.
        return "http://127.0.0.1:" + port + "/;stream.mp3";
    }

    private List<Object> lookUp(String url) throws Exception {
        // Cleared so that each lookup returns only its own callbacks; the returned list is this
        // same field, so the next lookup changes it.
        calls.clear();
        LiveInfoTask task = new LiveInfoTask(new TrackInfoTask.Listener() {
            @Override
            public void onAudioInfo(AudioInfo info) {
                calls.add(info);
            }

            @Override
            public void onError(String url, int code) {
                // Errors are recorded as code and URL joined by a space, for example -2 null when
                // the listener is given no URL.
                calls.add(code + " " + url);
            }
        });
        task.execute(new String[]{url});
        finish(task);
        return calls;
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Waits up to ten seconds for the background work and throws TimeoutException after that;
        // it then runs the result posted to the main looper.
        task.get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void liveStreamStatusPageGivesListenersBitrateAndTitle() throws Exception {
        status = 200;
        // The comma fields map in order to current listeners 12, online 1, peak 40, max 100,
        // unique 9 and bitrate 128; everything after the sixth comma, commas included, is the
        // title.
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,100,9,128,Artist - Song, Part 2</body></html>";
        List<Object> result = lookUp(streamUrl(server.getAddress().getPort()));

        assertEquals(1, result.size());
        AudioInfo info = (AudioInfo) result.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Part 2", info.getSongTitle());
    }

    @Test
    public void failedLookupsReportTheirErrorThenEmptyInfo() throws Exception {
        String url = streamUrl(server.getAddress().getPort());
        // A page that is not a status line: -1 with the page's stream address.
        status = 200;
        page = "<html><body>Shoutcast server</body></html>";
        List<Object> result = lookUp(url);
        // The error comes first and AudioInfo.empty() follows as a second call, the same instance
        // each time.
        assertEquals("-1 " + url, result.get(0));
        assertSame(AudioInfo.empty(), result.get(1));

        // A status line with a field that is not a number is no status line either.
        page = "12,1,x,100,9,128,Song";
        // The non-numeric third field x causes the whole line to be rejected, which again gives
        // -1.
        assertEquals("-1 " + url, lookUp(url).get(0));

        // The server answers with an error code: -3 with the address.
        status = 404;
        page = "not found";
        result = lookUp(url);
        assertEquals("-3 " + url, result.get(0));
        assertSame(AudioInfo.empty(), result.get(1));

        // Nothing listens on the port: -2 without an address.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        // Binding to port 0 and closing at once yields a port that was just free, so the
        // connection is refused.
        int port = closed.getLocalPort();
        closed.close();
        result = lookUp(streamUrl(port));
        assertEquals("-2 null", result.get(0));
        assertSame(AudioInfo.empty(), result.get(1));
    }

    @Test
    public void assetAndRemoteFileTagsArriveAsTrackInfo() throws Exception {
        final TrackInfo[] received = new TrackInfo[1];
        TrackInfoListener listener = new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                received[0] = trackInfo;
            }
        };

        // 64 zero bytes, so the descriptor's range, offset 8 and length 32, lies inside the file.
        File file = File.createTempFile("track", ".mp3");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[64]);
        out.close();
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 8, 32);
        // Keyed by the same descriptor, offset and length as afd, so the shadow matches the
        // retriever's data source to this metadata.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 8, 32);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Asset Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        AssetInfoTask assetTask = new AssetInfoTask(listener);
        assetTask.execute(new AssetFileDescriptor[]{afd});
        finish(assetTask);
        assertEquals("Asset Artist", received[0].artist);
        assertEquals("Asset Album", received[0].album);
        assertEquals("1999", received[0].year);

        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        // A URL source with an empty header map; the metadata is found only when the retriever's
        // source matches this URL and header map.
        DataSource remote = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2004");
        FileInfoTask fileTask = new FileInfoTask(listener);
        fileTask.execute(new String[]{url});
        finish(fileTask);
        assertEquals("Remote Artist", received[0].artist);
        // No album was registered for the remote source, so it arrives as null.
        assertNull(received[0].album);
        assertEquals("2004", received[0].year);

        // A file that can't be read gives null, which the screens show as title and description only.
        String broken = "http://127.0.0.1:" + server.getAddress().getPort() + "/broken.mp3";
        // The registered exception is thrown when the retriever is given this source.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        fileTask = new FileInfoTask(listener);
        fileTask.execute(new String[]{broken});
        finish(fileTask);
        // received holds the last callback, so null here is the broken file's result and not a
        // leftover value.
        assertNull(received[0]);
    }
}
