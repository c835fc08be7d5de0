package com.dev.app.wadi3.safi;

/**
 * What a track info lookup found: the server status of a live stream (AudioInfoTask) or the tags of
 * a bundled asset or a file (AssetInfoTask, FileInfoTask). Tasks fill the fields; listeners read them.
 */
class TrackInfo
{
    /** Shown when there is nothing to show; callers compare with it by identity. */
    private static final TrackInfo EMPTY = new TrackInfo();

    /** Stream server status, != 0 when the source is online. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** Stream bitrate in kbit/s. */
    int bitrate;
    /** Song now playing on the stream, "" when there is none. */
    String songTitle = "";
    /** True for a stream status, false for tags. */
    boolean stream;

    /** Tags; each may be null. */
    String title;
    String artist;
    String album;
    String year;

    /**
     * @return the same instance on every call.
     */
    static TrackInfo empty()
    {
        return EMPTY;
    }

    /**
     * @return the song now playing on the stream, never null.
     */
    String getSongTitle()
    {
        return songTitle;
    }

    /**
     * @return true when this is a stream status rather than tags.
     */
    boolean isStream()
    {
        return stream;
    }
}
