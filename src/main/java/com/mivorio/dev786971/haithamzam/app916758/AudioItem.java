package com.mivorio.dev786971.haithamzam.app916758;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The track type from the resources says whether the url is a live
 * stream ("live") or a file ("file"): an asset name relative to the playlist's folder, or the
 * http(s) address of a remote file.
 */
public final class AudioItem implements Parcelable {

    public static final String TYPE_FILE = "file";
    public static final String TYPE_LIVE = "live";

    public String title;
    public String url;
    public String description;
    public String artist;
    public String album;
    public String year;
    public final StreamInfo streamInfo;

    /**
     * What is known of the item as a stream.
     */
    public static final class StreamInfo {
        private final boolean live;

        StreamInfo(boolean live) {
            this.live = live;
        }

        public boolean isLive() {
            return live;
        }
    }

    public AudioItem(String title, String url, String description, String type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.streamInfo = new StreamInfo(TYPE_LIVE.equals(type));
    }

    public String getType() {
        return streamInfo.isLive() ? TYPE_LIVE : TYPE_FILE;
    }

    public boolean isPlayable() {
        return url != null && url.length() > 0;
    }

    /**
     * A url without a scheme names a file in the app's assets.
     */
    public boolean isLocal() {
        return isPlayable() && !url.contains("://");
    }

    public boolean hasLink() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TYPE_FILE);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.equals(b));
    }

    /**
     * Drops surrounding white space and a trailing slash, so equal addresses compare equal.
     */
    public static String normalizeUrl(String url) {
        String result = url.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        final AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(url, other.url)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
                && streamInfo.isLive() == other.streamInfo.isLive();
    }

    @Override
    public int hashCode() {
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(url);
        out.writeString(description);
        out.writeString(getType());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
