package com.dorrizo.newsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its title and description, its location and kind, and the tags
 * known for it.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from: a bundled asset, a remote file or a live stream. */
    public enum Type {
        ASSET, REMOTE, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }

        /** Reads a track type from the playlist's type array; an unknown name is a remote file. */
        static Type fromString(final String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return REMOTE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.REMOTE);

    public String title;
    public String description;
    /** Asset file name, relative to the playlist folder, or an http(s) location. */
    public String uri;
    public Type type;
    public String trackTitle;
    public String artist;
    public String album;

    AudioItem(final String title, final String description, final String uri, final Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    public boolean hasWebLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Path of a bundled track in the assets: the file name inside the playlist folder, if one is set. */
    String assetPath(final String folder) {
        return folder == null || folder.isEmpty() ? uri : folder + "/" + uri;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return type == other.type && ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title);
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    public static boolean same(final AudioItem a, final AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    /** Placeholder that matches no track of a playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Trims the location and drops a trailing slash; null becomes "". */
    public static String normalizeUri(final String uri) {
        String normalized = uri == null ? "" : uri.trim();
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(type.name());
        out.writeString(trackTitle);
        out.writeString(artist);
        out.writeString(album);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.trackTitle = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
