package com.dev.app.wadi3.safi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service that fills a screen's ad container (no ad SDK is part of the app):
 * it leaves the container empty, and a restart has nothing to refresh.
 */
final class AdBanner
{
    private AdBanner()
    {
    }

    static void load(Activity activity, LinearLayout container)
    {
        if (container != null)
        {
            container.removeAllViews();
        }
    }

    static void refresh()
    {
    }
}
