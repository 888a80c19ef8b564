/*
 * Checks Playlist and AudioItem under Robolectric, with every playlist built by
 * Playlist.PlaylistExpander from parallel arrays of files, titles, descriptions and types. The
 * cursor tests drive advance and previous over fixed lists of remote files made by the playlist
 * helper. The identity tests compare playlists by id and look tracks up by uri and title, where a
 * different description still matches but a different type does not. The expansion test serves
 * .pls and .m3u bodies from a local HttpServer, so that stream entries are replaced by the URIs
 * those bodies list.
 */
package com.mivorio.dev241078.app571636;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The Playlist rules the screens and AudioService rest on: moving the cursor under each repeat
 * mode and in shuffle order, finding tracks, and expanding remote playlists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaylistTest {

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        // A new playlist has no current track, so its index is -1; the first MANUAL advance moves
        // it to 0.
        Playlist playlist = playlist("list", 3);
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // Two completions move the cursor from 0 to 1 to 2, the last track.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        // OFF: the end and the start of the list stop the cursor.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        // Under repeat OFF, previous from 0 returns false and the cursor stays at 0.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, previous wraps from 0 to 2 and advance wraps from 2 to 0, each
        // returning true.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK replays a finished track, but a skip moves on and wraps.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(2);
        // COMPLETED keeps index 2 so the track replays, while the MANUAL advance after it wraps
        // from 2 to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.isCurrentIndex(0));

        // An index outside the list leaves no track current.
        playlist.setCurrentIndex(3);
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        // An empty list built with a null id has nothing to advance to, even on a MANUAL advance.
        assertFalse(playlist(null, 0).advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOncePerRoundAndPreviousRetracesIt() {
        Playlist playlist = playlist("list", 10);
        // From index -1, ten completions must visit all ten indices without a repeat, so the set
        // of the round has size 10.
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        List<Integer> round = new ArrayList<Integer>();
        for (int i = 0; i < 10; i++) {
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
            round.add(playlist.getCurrentIndex());
        }
        assertEquals(10, new HashSet<Integer>(round).size());
        // The eleventh advance returns to the round's first track, so the shuffle order is kept
        // across the wrap rather than drawn again.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(round.get(0), Integer.valueOf(playlist.getCurrentIndex()));
        // previous walks the shuffle order backwards: from round[0] it goes to round[9], then
        // round[8], crossing the round boundary.
        playlist.previous();
        assertEquals(round.get(9), Integer.valueOf(playlist.getCurrentIndex()));
        playlist.previous();
        assertEquals(round.get(8), Integer.valueOf(playlist.getCurrentIndex()));
    }

    @Test
    public void playlistsAndTracksAreFoundByIdentity() {
        Playlist playlist = playlist("Radio1", 3);
        Playlist reloaded = playlist("Radio1", 2);
        // isSameAs matches on the id, so Radio1 with three tracks and Radio1 with two count as the
        // same playlist, even though equals is false for them.
        assertTrue(playlist.isSameAs(reloaded));
        assertFalse(playlist.isSameAs(playlist("Radio2", 3)));
        assertFalse(playlist.isSameAs(null));
        assertFalse(playlist.equals(reloaded));

        // This item matches track 1 on uri, title and type but has another description, and
        // indexOf still finds it at 1; the same uri and title typed STREAM gives -1.
        AudioItem second = new AudioItem("http://radio.invalid/1", "Track 1", "other text", AudioItem.Type.FILE);
        assertEquals(1, playlist.indexOf(second));
        assertEquals(-1, playlist.indexOf(new AudioItem("http://radio.invalid/1", "Track 1", null, AudioItem.Type.STREAM)));
        assertEquals(2, playlist.indexOfUri("http://radio.invalid/2"));
        assertEquals(-1, playlist.indexOfUri(null));
        // Index 3 on a three-track list gives null, not an exception.
        assertNull(playlist.getItem(3));
        assertEquals("http://radio.invalid/0", playlist.getItemUri(0));
        // areSame counts two nulls as the same, and null against an item as different.
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(null, second));
        assertFalse(AudioItem.empty().isSameAs(second));

        // A FILE is downloadable and has a uri; an ASSET has neither; a STREAM is live and has a
        // uri but is not downloadable.
        assertTrue(second.isDownloadable() && second.hasUri());
        AudioItem asset = new AudioItem("a.mp3", "A", null, AudioItem.Type.ASSET);
        assertFalse(asset.isDownloadable() || asset.hasUri());
        AudioItem stream = new AudioItem("http://radio.invalid/live", "L", null, AudioItem.Type.STREAM);
        assertTrue(stream.type.isLive() && stream.hasUri() && !stream.isDownloadable());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://radio.invalid/a.mp3", "Song", "About", AudioItem.Type.STREAM);
        item.album = "Album";
        item.artist = "Band";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing left the position at the end of the data, so it is rewound to 0 before reading.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Besides identity, the description, album, artist and year are checked, so each must be
        // written and read back in the same order.
        assertTrue(copy.isSameAs(item));
        assertEquals("About", copy.description);
        assertEquals("Album", copy.album);
        assertEquals("Band", copy.artist);
        assertEquals("1999", copy.year);
    }

    @Test
    public void expansionListsTheStreamsOfRemotePlaylists() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The .pls lists two entries, and only the first has a Title line.
        serve(server, "/live.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://radio.invalid/one\nTitle1=One\nFile2=http://radio.invalid/two\n");
        serve(server, "/live.m3u", "#EXTM3U\n#EXTINF:-1,Three\nhttp://radio.invalid/three\n");
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The entries are an asset, a .pls stream, a remote file and an .m3u stream whose URL
            // carries a query string.
            String[] files = {"a.mp3", base + "/live.pls", "http://radio.invalid/b.mp3", base + "/live.m3u?x=1"};
            String[] titles = {"A", "Live", "B", "Live 2"};
            String[] descriptions = {"a", "live", "b", "live 2"};
            String[] types = {"asset", "stream", "file", "stream"};
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio1", "Radio1/radio_playlist_1");
            Playlist playlist = expander.expand(files, titles, descriptions, types).build();
            assertEquals("Radio1/radio_playlist_1", playlist.folder);
            // Five tracks in all: the asset, the two streams from the .pls, the file and the one
            // stream from the .m3u, that is 1 + 2 + 1 + 1.
            String[] uris = {"a.mp3", "http://radio.invalid/one", "http://radio.invalid/two", "http://radio.invalid/b.mp3", "http://radio.invalid/three"};
            assertEquals(uris.length, playlist.size());
            for (int i = 0; i < uris.length; i++) {
                assertEquals(uris[i], playlist.getItemUri(i));
            }
            assertTrue(playlist.getItem(0).isAsset());
            assertTrue(playlist.getItem(2).type.isLive());
            // The second .pls stream has no Title line, and it carries the entry's title Live and
            // description live.
            assertEquals("Live", playlist.getItem(2).title);
            assertEquals("live", playlist.getItem(2).description);
            // The plain remote file keeps its FILE type through the expansion.
            assertEquals(AudioItem.Type.FILE, playlist.getItem(3).type);

            // A playlist that cannot be fetched fails the expansion; a cancelled one builds nothing.
            expander = new Playlist.PlaylistExpander("Radio1", null);
            // The server has no handler for /missing.pls, so the fetch fails and build returns
            // null.
            assertNull(expander.expand(new String[]{base + "/missing.pls"}, titles, descriptions, new String[]{"stream"}).build());
            expander = new Playlist.PlaylistExpander("Radio1", null);
            // Cancelling before expand makes build return null, even for the input that expanded
            // above.
            expander.cancel();
            assertNull(expander.expand(files, titles, descriptions, types).build());
            assertTrue(expander.isCancelled());
        } finally {
            server.stop(0);
        }
    }

    private static void serve(HttpServer server, String path, final String body) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = body.getBytes("UTF-8");
                // The length header counts the bytes of the UTF-8 body rather than its characters,
                // so it matches what is written.
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
    }

    /** A playlist of size remote files "Track i" at http://radio.invalid/i, built as the managers do. */
    private static Playlist playlist(String id, int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://radio.invalid/" + i;
            titles[i] = "Track " + i;
            types[i] = "file";
        }
        // Descriptions are an array of nulls of the same length as the other arrays.
        return new Playlist.PlaylistExpander(id, null).expand(files, titles, new String[size], types).build();
    }
}
