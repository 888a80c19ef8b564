package com.mivorio.dev241078.app571636;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is played from, what is shown for it, and its type. The
 * screens put it in bundles and intents, so it is a Parcelable.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of a track, as written in the screens' track type arrays ("asset", "file",
     * "stream").
     */
    public enum Type {
        /** A file bundled in the app's assets, relative to the playlist folder. */
        ASSET,
        /** An audio file at a remote URL, which can be downloaded to the cache. */
        FILE,
        /** A live stream at a remote URL. */
        STREAM;

        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * Reads a type as written in the track type arrays; anything unknown is a remote file.
         */
        static Type of(String name) {
            if (name != null) {
                for (Type type : values()) {
                    if (type.name().equals(name.trim().toUpperCase(Locale.US))) {
                        return type;
                    }
                }
            }
            return FILE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public Type type;
    public String album;
    public String artist;
    public String year;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item with no track, for comparisons where there is no current item.
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, Type.FILE);
    }

    /**
     * True when both are null, or both name the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    /**
     * Two items are the same track when their URI, title and type are the same.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && equal(uri, other.uri) && equal(title, other.title) && type == other.type;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only remote files can be downloaded; assets are local and streams never end.
     */
    public boolean isDownloadable() {
        return type == Type.FILE && hasUri();
    }

    /**
     * True when the item has a URI that means something outside the app, i.e. a remote one that
     * can be shared. An asset's path does not count.
     */
    public boolean hasUri() {
        return !isAsset() && uri != null && uri.length() > 0;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
