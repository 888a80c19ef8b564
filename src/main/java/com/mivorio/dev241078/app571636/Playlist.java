package com.mivorio.dev241078.app571636;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of {@link AudioItem}s with a cursor (the current track) that moves under the
 * playlist's playback order and repeat mode. PlaylistExpander builds one from a screen's four
 * track arrays, expanding remote .m3u/.pls playlists into their streams; PlaylistLoader saves it
 * to and loads it from a JSON file in the app's storage.
 */
public class Playlist {
    public enum PlaybackOrder {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * Why the cursor moves on: a MANUAL skip always goes to another track, a COMPLETED track is
     * played again under RepeatMode.ONE_TRACK.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /** The owner screen's class name; two playlists with the same id are the same list. */
    public String id;
    /** The asset folder that asset tracks are relative to; null or empty for the assets root. */
    public String folder;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** The shuffled track order; rebuilt when the size no longer matches. */
    private List<Integer> shuffleOrder;

    Playlist(String id, String folder) {
        this.id = id;
        this.folder = folder;
    }

    /**
     * Called before a playlist is merged with the one the audio service holds. There is no
     * shared state to prepare, so it does nothing.
     */
    static void prepare() {
    }

    /**
     * True when any track of the arrays is a live stream given by a remote .m3u or .pls
     * playlist, which only the playlist manager can expand.
     */
    static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] trackTypes = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length && i < trackTypes.length; i++) {
            if (isExpandable(trackTypes[i], files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isExpandable(String trackType, String file) {
        if (!AudioItem.Type.of(trackType).isLive() || file == null) {
            return false;
        }
        String path = file.toLowerCase(Locale.US);
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return (path.startsWith("http://") || path.startsWith("https://"))
                && (path.endsWith(".m3u") || path.endsWith(".pls"));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Returns -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves no track current.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * The index of the first track that is the same as item, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index of the first track with this URI, or -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Two playlists are the same list, possibly in different versions, when their ids match.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * Moves the cursor to the next track of the playback order. A COMPLETED track stays current
     * under ONE_TRACK. At the end of the order the cursor wraps to the start under ALL_TRACKS
     * (and ONE_TRACK for a manual skip); under OFF it stays and false is returned. Without a
     * current track the first one of the order becomes current.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = getOrder();
        if (currentIndex == -1) {
            currentIndex = order.get(0);
            return true;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL) {
            return true;
        }
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves the cursor to the previous track of the playback order, wrapping to the end unless
     * the repeat mode is OFF, where it stays on the first track and false is returned.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = getOrder();
        if (currentIndex == -1) {
            currentIndex = order.get(0);
            return true;
        }
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * The track indexes in playing order: as listed, or one fixed shuffle of them that lasts
     * while the list keeps its size.
     */
    private List<Integer> getOrder() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (playbackOrder != PlaybackOrder.SHUFFLE) {
            return order;
        }
        if (shuffleOrder == null || shuffleOrder.size() != order.size()) {
            Collections.shuffle(order);
            shuffleOrder = order;
        }
        return shuffleOrder;
    }

    /**
     * Builds a playlist: on a screen from its track arrays as they are, in a playlist manager by
     * expanding them, fetching each remote .m3u/.pls playlist and listing its streams instead.
     */
    public static class PlaylistExpander {
        /** Becomes the playlist's id: the owner screen's class name. */
        public String id;
        /** Becomes the playlist's folder. */
        public String assetFolder;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String imageUrl;
        public String author;
        public String link;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String assetFolder) {
            this.id = id;
            this.assetFolder = assetFolder;
        }

        /**
         * Adds the tracks of the four arrays as they are, without expanding any.
         */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.Type.of(entry(trackTypes, i))));
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays, replacing each live .m3u/.pls playlist by the streams it
         * lists (with the playlist's title and description). A playlist that cannot be fetched or
         * read fails the expansion, and build then returns null. cancel stops it between tracks.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!start()) {
                return this;
            }
            try {
                for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
                    String title = entry(titles, i);
                    String description = entry(descriptions, i);
                    String trackType = entry(trackTypes, i);
                    if (isExpandable(trackType, files[i])) {
                        for (String uri : fetchPlaylist(files[i])) {
                            items.add(new AudioItem(uri, title, description, AudioItem.Type.STREAM));
                        }
                    } else {
                        items.add(new AudioItem(files[i], title, description, AudioItem.Type.of(trackType)));
                    }
                }
                finish(PlaylistLoader.LoaderState.DONE);
            } catch (IOException e) {
                e.printStackTrace();
                finish(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /**
         * Returns null after a failed or cancelled expansion.
         */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(id, assetFolder);
            playlist.expandMode = expandMode;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /**
         * Moves a pending expander to RUNNING; false when it was cancelled first.
         */
        private synchronized boolean start() {
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        private synchronized void finish(PlaylistLoader.LoaderState end) {
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = end;
            }
        }

        private static String entry(String[] array, int index) {
            return array != null && index < array.length ? array[index] : null;
        }

        /**
         * The stream URLs of a .pls ("FileN=url" lines) or .m3u (lines not starting with "#")
         * playlist.
         */
        private static List<String> fetchPlaylist(String url) throws IOException {
            List<String> uris = new ArrayList<String>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.toLowerCase(Locale.US).matches("file\\d+=.*")) {
                        uris.add(line.substring(line.indexOf('=') + 1).trim());
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
                        uris.add(line);
                    }
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            return uris;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's private storage:
     * {"id", "folder", "description", "imageUrl", "author", "link",
     * "tracks": [{"uri", "title", "description", "type"}]}.
     */
    public static class PlaylistLoader {
        /**
         * States shared by the loader and the expander. The managers set CANCELLED from the main
         * thread while the work runs on their worker thread.
         */
        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /** The loaded file's modification time in milliseconds. */
        public long lastModified;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is not a
         * playlist leaves the loader failed; a loader cancelled before it starts reads nothing.
         */
        public void load(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            File file = context.getFileStreamPath(filename);
            InputStream in = context.openFileInput(filename);
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                }
            } finally {
                in.close();
            }
            lastModified = file.lastModified();
            try {
                json = new JSONObject(text.toString());
                finish(PlaylistLoader.LoaderState.DONE);
            } catch (JSONException e) {
                e.printStackTrace();
                finish(PlaylistLoader.LoaderState.FAILED);
            }
        }

        /**
         * The playlist read by load, or null if none was read.
         */
        public Playlist createPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            Playlist result = new Playlist(json.optString("id", null), json.optString("folder", null));
            result.description = json.optString("description", null);
            result.imageUrl = json.optString("imageUrl", null);
            result.author = json.optString("author", null);
            result.link = json.optString("link", null);
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                result.items.add(new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), AudioItem.Type.of(track.optString("type", null))));
            }
            return result;
        }

        /**
         * Writes the loader's playlist to the file, replacing it.
         */
        public void save(Context context, String filename) throws IOException {
            start();
            try {
                JSONObject out = new JSONObject();
                out.putOpt("id", playlist.id);
                out.putOpt("folder", playlist.folder);
                out.putOpt("description", playlist.description);
                out.putOpt("imageUrl", playlist.imageUrl);
                out.putOpt("author", playlist.author);
                out.putOpt("link", playlist.link);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.putOpt("uri", item.uri);
                    track.putOpt("title", item.title);
                    track.putOpt("description", item.description);
                    track.put("type", item.type.name().toLowerCase(Locale.US));
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                finish(PlaylistLoader.LoaderState.DONE);
            } catch (JSONException e) {
                finish(PlaylistLoader.LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(PlaylistLoader.LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /**
         * Moves a pending loader to RUNNING; false when it was cancelled first.
         */
        private synchronized boolean start() {
            if (state == LoaderState.PENDING) {
                state = LoaderState.RUNNING;
            }
            return state == LoaderState.RUNNING;
        }

        private synchronized void finish(LoaderState end) {
            if (state == LoaderState.RUNNING) {
                state = end;
            }
        }
    }
}
