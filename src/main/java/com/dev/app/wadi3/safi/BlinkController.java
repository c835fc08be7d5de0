package com.dev.app.wadi3.safi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed interval until stopped, such as the blinking time label
 * of paused playback.
 */
final class BlinkController
{
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ticker;

    BlinkController(final Runnable tick)
    {
        ticker = new Runnable()
        {
            @Override
            public void run()
            {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /**
     * Starts ticking; a running blink starts over instead of ticking twice.
     */
    void start()
    {
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, INTERVAL_MILLIS);
    }

    void stop()
    {
        handler.removeCallbacks(ticker);
    }
}
