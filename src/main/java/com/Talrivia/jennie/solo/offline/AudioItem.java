/*
 * Immutable description of one track, built through the mutable Builder and passed between
 * components as a Parcelable. Whether two items are the same track rests on the uri alone, in
 * isSame and hashCode, while equals compares every field. getBaseName gives the file-name part of
 * a uri, which AudioCacheMap uses to name cached copies.
 */
package com.Talrivia.jennie.solo.offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri names an asset (relative to the playlist folder), a file path
 * or a web URL, as the type says.
 */
public final class AudioItem implements Parcelable {
    /**
     * Every field is null, type included, so isAsset, isWebUrl and isDownloadable are all false
     * for it.
     */
    private static final AudioItem EMPTY = new Builder().build();

    final String uri;
    final String title;
    final String description;
    final String album;
    final String artist;
    final String year;
    final TrackType type;

    /**
     * ASSET, FILE and STREAM decide how the uri is opened; isLiveStream singles out LIVE_STREAM
     * alone.
     */
    enum TrackType {
        ASSET,
        FILE,
        STREAM,
        LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    static final class Builder {
        String uri;
        String title;
        String description;
        String album;
        String artist;
        String year;
        TrackType type;

        /**
         * Fields are copied as they are, with no checks, so any of them may be null.
         */
        AudioItem build() {
            return new AudioItem(this);
        }
    }

    private AudioItem(final Builder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        album = builder.album;
        artist = builder.artist;
        year = builder.year;
        type = builder.type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    boolean isWebUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Only tracks on the web can be downloaded into the offline cache.
     */
    boolean isDownloadable() {
        return isWebUrl();
    }

    /**
     * Two items are the same track when both are null or their uris are equal.
     */
    static boolean isSame(final AudioItem a, final AudioItem b) {
        // Other fields are ignored, so the same uri under another title still counts as the same
        // track.
        return a == b || (a != null && b != null && Equality.equal(a.uri, b.uri));
    }

    /**
     * The last path segment of a uri, without query or fragment: "http://h/a/Song.mp3?x=1" gives
     * "Song.mp3".
     */
    static String getBaseName(final String uri) {
        String name = uri;
        // The query is cut before the fragment: "a/b.mp3#t?x" loses "?x" first, then "#t", giving
        // "b.mp3". A uri ending in a slash gives "", and a null uri throws.
        final int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        final int fragment = name.indexOf('#');
        if (fragment >= 0) {
            name = name.substring(0, fragment);
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        return Equality.equal(uri, other.uri) && Equality.equal(title, other.title)
                && Equality.equal(description, other.description) && Equality.equal(album, other.album)
                && Equality.equal(artist, other.artist) && Equality.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Only the uri is hashed, which agrees with equals because equal items have equal uris.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order must match the reads in createFromParcel field for field.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The type is written as its name, with null kept as null. A name not in TrackType would
        // make valueOf throw when the parcel is read.
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final Builder builder = new Builder();
            builder.uri = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.album = in.readString();
            builder.artist = in.readString();
            builder.year = in.readString();
            final String type = in.readString();
            builder.type = type != null ? TrackType.valueOf(type) : null;
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
