package com.wellemex.amritmaan;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable, so it can be put in a Bundle or an Intent extra.
 */
public class AudioItem implements Parcelable {
    public enum Source {
        ASSET,
        REMOTE,
        LIVE,
        FEED;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Reads an entry of a track types array; the case of the entry does not matter.
         */
        static Source fromType(String type) {
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String source = in.readString();
            item.source = source != null ? Source.valueOf(source) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Source source;

    AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * The shared item with no uri; it matches no other item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    public boolean matches(AudioItem other) {
        return other != null && uri != null && other.uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * A remote file may be downloaded to the cache.
     */
    public boolean isDownloadable() {
        return source == Source.REMOTE;
    }

    /**
     * The uri is a web address, so it may be added to share text.
     */
    public boolean shouldShowUrl() {
        return source == Source.REMOTE || source == Source.LIVE;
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
        out.writeString(source != null ? source.name() : null);
    }
}
