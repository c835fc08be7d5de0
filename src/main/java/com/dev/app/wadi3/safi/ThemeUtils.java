package com.dev.app.wadi3.safi;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and styles read from the theme, such as the toolbar theme's text colours.
 */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * Resource id that the theme attribute points to, 0 if the theme does not set it.
     */
    static int resolveResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context createThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * Primary text colour of the (themed) context.
     */
    static int getPrimaryColor(Context themed)
    {
        return getColor(themed, android.R.attr.textColorPrimary, 0xFFFFFFFF);
    }

    /**
     * Secondary text colour of the (themed) context, or fallback when it has none.
     */
    static int getSecondaryColor(Context themed, int fallback)
    {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * Colour value of a theme attribute, 0 if the theme does not set it.
     */
    static int resolveColor(Context context, int attr)
    {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
