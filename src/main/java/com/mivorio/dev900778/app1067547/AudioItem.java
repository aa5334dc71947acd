/*
 * Holds one playlist track and travels between components as a Parcelable. A track's identity is
 * its kind plus its uri, as used by matches and areSame. isHttp and isRemote look at the uri's
 * scheme to decide sharing and network use. Kind.fromType maps the playlist's type strings to
 * kinds, falling back to ASSET.
 */
package com.mivorio.dev900778.app1067547;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it is (uri), what kind of source that is, and its details.
 */
public class AudioItem implements Parcelable {
    /** The kinds of track, by the names the track-type arrays use. */
    public enum Kind {
        /** A file packaged in the app's assets, relative to the playlist's folder. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** A file on a web server. */
        HTTP,
        /** A live stream; it has no end and can't be downloaded. */
        STREAM,
        /** A podcast feed, which expands into the episodes it lists. */
        FEED;

        boolean isLiveStream() {
            return this == STREAM;
        }

        static Kind fromType(String type) {
            for (Kind kind : values()) {
                // The comparison ignores case and surrounding spaces, so " Http " gives HTTP. Any
                // unknown name gives ASSET, and a null type throws from trim.
                if (kind.name().equalsIgnoreCase(type.trim())) {
                    return kind;
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(Kind.ASSET, null, null, null);

    String title;
    String description;
    String uri;
    String artist;
    String album;
    String year;
    Kind kind;

    AudioItem(Kind kind, String uri, String title, String description) {
        this.kind = kind;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** The placeholder for no track; it matches no track, itself included. */
    static AudioItem empty() {
        return EMPTY;
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // A null a returns false here, and a null b returns false inside matches.
        return a != null && a.matches(b);
    }

    /** The same track: the same kind at the same uri. */
    boolean matches(AudioItem other) {
        // Title and description play no part, so the same uri listed twice with different titles
        // counts as the same track.
        return other != null && uri != null && kind == other.kind && uri.equals(other.uri);
    }

    /** A web address that can be shared. */
    boolean isHttp() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** On the network rather than in the app or on the device. */
    boolean isRemote() {
        // Both tests must hold: a FILE item with an http uri is not remote, and neither is an HTTP
        // item whose uri has another scheme.
        return (kind == Kind.HTTP || kind == Kind.STREAM) && isHttp();
    }

    boolean isAsset() {
        return kind == Kind.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CREATOR reads the fields back in exactly this order, so adding a field means changing
        // both methods.
        dest.writeString(kind.name());
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the three reads fill uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(Kind.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString());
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

    @Override
    public String toString() {
        // Falls back to the uri, or to the text null when the uri is null too.
        return TextUtils.isEmpty(title) ? String.valueOf(uri) : title;
    }
}
