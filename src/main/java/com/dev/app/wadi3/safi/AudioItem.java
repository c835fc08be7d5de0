package com.dev.app.wadi3.safi;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. Items are made only by Playlist.PlaylistExpander and
 * Playlist.PlaylistLoader; the uri of an asset track is relative to Playlist.folder.
 */
public class AudioItem implements Parcelable
{
    /**
     * Kind of a track, spelled in the R.array.*_track_types arrays as its lower-case name:
     * "asset", "remote", "stream" or "podcast".
     */
    public static enum Type
    {
        /** A file bundled in the app's assets. */
        ASSET,
        /** A file at a web address; it can be downloaded into the cache. */
        REMOTE,
        /** A live stream at a web address. */
        STREAM,
        /** A podcast feed (RSS) at a web address; expanding it gives one REMOTE track per episode. */
        PODCAST;

        static Type parse(String word)
        {
            return valueOf(word.trim().toUpperCase(Locale.US));
        }

        public boolean isLiveStream()
        {
            return this == STREAM;
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            String type = in.readString();
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    type == null ? null : Type.valueOf(type));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String uri;
    public String title;
    public String description;
    public Type type;
    public String artist;
    public String album;
    public String year;
    public String genre;

    AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A placeholder that is the same as no real track.
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    /**
     * Null-safe: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        return a == b || (a != null && a.isSameAs(b));
    }

    /**
     * Same track: same uri, title and type.
     */
    public boolean isSameAs(AudioItem other)
    {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && type == other.type;
    }

    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    /**
     * True when the uri is a web address, which can be shared.
     */
    public boolean isRemote()
    {
        String lower = uri == null ? "" : uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * True for a remote file at a web address, which the cache can download.
     */
    public boolean isDownloadable()
    {
        return type == Type.REMOTE && isRemote();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(type == null ? null : type.name());
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(genre);
    }
}
