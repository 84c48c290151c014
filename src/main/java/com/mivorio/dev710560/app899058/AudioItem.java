package com.mivorio.dev710560.app899058;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: an asset, a remote file, a live stream or a feed of tracks. */
public final class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, FILE, STREAM, FEED;

        public boolean isLive() {
            // Only STREAM counts as live; a FEED does not.
            return this == STREAM;
        }

        /**
         * The type a resource array gives by its code (asset, file, stream or feed, in any case).
         * Without a known code, an http address is a file and anything else an asset.
         */
        public static TrackType parse(String code, String uri) {
            if (code != null) {
                for (TrackType type : values()) {
                    // Case and surrounding spaces are ignored, e.g. " Stream " gives STREAM.
                    if (type.name().equalsIgnoreCase(code.trim())) {
                        return type;
                    }
                }
            }
            // Any URI starting with "http", https included, gives FILE; a null URI gives ASSET.
            return uri != null && uri.startsWith("http") ? FILE : ASSET;
        }
    }

    /**
     * Shared instance. Its empty URI makes it not downloadable, and isSameAs matches it to any
     * item whose URI is also "".
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    /** Remote address or asset file name; the cache key and the text shared. */
    public String uri;
    public String title, description;
    public String artist, album, year;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A shared item that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        // An asset is never downloadable, whatever its URI.
        return !isAsset() && uri != null && uri.length() > 0;
    }

    public boolean hasShareableUri() {
        return isDownloadable();
    }

    public boolean isSameAs(AudioItem other) {
        // Identity is by URI alone and other fields are ignored. Two items with null URIs match
        // only if they are the same object.
        return other != null && (other == this || (uri != null && uri.equals(other.uri)));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first item is never the same as anything.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is written by name, so it must be non-null. CREATOR must read the fields in
        // exactly this order.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so uri, title and description are read in
            // the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws for a name not in TrackType, so renaming a constant breaks reading a
            // parcel written with the old name.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
