package com.dev.app.wadi3.safi;

import android.content.Context;

/**
 * Player settings that the screens read when they start.
 */
public class PodcastPreferences
{
    /**
     * The player type; STREAM is the only one the app has.
     */
    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
