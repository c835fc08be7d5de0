package com.dev.app.wadi3.safi;

import android.content.Context;

/**
 * The display name that a share text falls back to when no track gives one: the app's label.
 */
final class AudioColors
{
    private AudioColors()
    {
    }

    /**
     * String resource of the app's label; 0 when the label is not a resource (never -1).
     */
    static int getDefaultNameResId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int resId)
    {
        return resId != 0 ? context.getString(resId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
