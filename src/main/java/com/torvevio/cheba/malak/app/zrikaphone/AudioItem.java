package com.torvevio.cheba.malak.app.zrikaphone;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For a bundled track the uri is the file name inside the playlist's
 * assets folder; for a remote file or a live stream it is the address. The uri is also the key of
 * the track in the download cache.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, named in lower case by R.array.Audio237219_track_types ("asset", "remote",
     * "live").
     */
    public enum Source {
        ASSET,
        REMOTE,
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };

    public AudioItem() {
        this.source = Source.ASSET;
    }

    public AudioItem(final String uri, final String title, final String description, final Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    protected AudioItem(final Parcel in) {
        this.uri = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.year = in.readString();
        final String source = in.readString();
        this.source = source != null ? Source.valueOf(source) : null;
    }

    /**
     * A blank item, standing for "no track".
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Source.ASSET);
    }

    public static boolean areEqual(final AudioItem a, final AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    /**
     * The last path segment of a uri or path, without a query. Example:
     * "http://host/audio/a.mp3?x=1" and "/sdcard/cache/a.mp3" both give "a.mp3".
     */
    public static String baseName(final String uri) {
        if (uri == null) {
            return "";
        }
        String path = uri;
        final int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public boolean isAsset() {
        return this.source == Source.ASSET;
    }

    /**
     * Only remote files can be downloaded into the cache.
     */
    public boolean isCacheable() {
        return this.source == Source.REMOTE;
    }

    /**
     * Remote files and live streams have an address worth sharing; bundled tracks do not.
     */
    public boolean isShareable() {
        return this.source == Source.REMOTE || this.source == Source.LIVE;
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
        return ObjectUtils.equal(this.uri, other.uri) && ObjectUtils.equal(this.title, other.title)
                && ObjectUtils.equal(this.description, other.description) && ObjectUtils.equal(this.artist, other.artist)
                && ObjectUtils.equal(this.album, other.album) && ObjectUtils.equal(this.year, other.year)
                && this.source == other.source;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] { uri, title, description, artist, album, year, source });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.uri);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.year);
        dest.writeString(this.source != null ? this.source.name() : null);
    }
}
