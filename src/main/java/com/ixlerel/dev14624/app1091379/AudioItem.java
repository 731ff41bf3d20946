/*
 * Describes one playlist track by uri, display texts, duration and a TrackType that decides how it
 * is played. It is Parcelable so it can travel in intent extras such as the service's
 * CURRENT_ITEM. Identity between items is by uri alone.
 */
package com.ixlerel.dev14624.app1091379;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset (uri relative to Playlist.folder), a local file, a
 * remote file or live stream, or a podcast feed not yet expanded into its episodes.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds named by the *_track_types resource arrays.
     */
    public enum TrackType {
        /**
         * The order of these constants is part of the parcel format, since writeToParcel stores
         * the ordinal; reordering or inserting constants changes what existing parcels decode to.
         */
        ASSET, LOCAL, REMOTE, STREAM, PODCAST, UNSUPPORTED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Parses "asset", "local", "remote", "stream" or "podcast"; anything else is UNSUPPORTED.
         */
        public static TrackType fromString(String value) {
            // Matching ignores case and surrounding spaces, so " Remote " gives REMOTE. Null gives
            // UNSUPPORTED, and the string "unsupported" also maps to UNSUPPORTED.
            for (TrackType type : values()) {
                if (value != null && type.name().equalsIgnoreCase(value.trim())) return type;
            }
            return UNSUPPORTED;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String author;
    public String source;
    /**
     * Kept as the text it was given; it is never parsed here.
     */
    public String pubDate;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public TrackType trackType = TrackType.UNSUPPORTED;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        author = in.readString();
        source = in.readString();
        pubDate = in.readString();
        duration = in.readInt();
        // Reads the ordinal written by writeToParcel; a value outside the enum throws
        // ArrayIndexOutOfBoundsException.
        trackType = TrackType.values()[in.readInt()];
    }

    /**
     * An item with no uri: it is the same as no other item.
     */
    public static AudioItem empty() {
        return new AudioItem();
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // Null as the first argument gives false rather than throwing.
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // An item without a uri matches nothing, not even itself, so empty() never counts as the
        // current track.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return trackType == TrackType.LOCAL;
    }

    public boolean isRemote() {
        // Live streams count as remote too, so a check for remote items includes STREAM.
        return trackType == TrackType.REMOTE || trackType == TrackType.STREAM;
    }

    public boolean isStreamOnly() {
        return trackType == TrackType.STREAM;
    }

    public boolean isUnsupported() {
        return trackType == TrackType.UNSUPPORTED;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the same order the Parcel constructor reads them; changing one
        // side requires the same change on the other.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(author);
        dest.writeString(source);
        dest.writeString(pubDate);
        dest.writeInt(duration);
        dest.writeInt(trackType.ordinal());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
