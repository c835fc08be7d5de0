package com.dev.app.wadi3.safi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a screen's playlist with MediaPlayer; bound by the screens and started by their play intents.
 */
public class AudioService extends Service
{
    /**
     * Playback states; sent by name in the STATE_CHANGED broadcast.
     */
    public static enum PlaybackState
    {
        Stopped, Preparing, Playing, Paused
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }
}
