package com.dev.app.wadi3.safi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. It sets the content through the setContentView() hook, puts up the
 * toolbar with the screen's title and Up to the parent named by getParentClassNamesArray(), and
 * hands the toolbar colours to the screen once the screen has built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Sets the screen's layout; it holds a Toolbar with the id toolbar when isToolbarEnabled().
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled())
        {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(getParentIntent() != null);
        }
    }

    /**
     * Runs after the screen's onCreate, so its views exist: the control bar takes the toolbar's
     * colour, the icons the toolbar theme's (-1), and then the delayed ad may load.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        onDelayedAdLoad();
    }

    /**
     * Called once the toolbar colours are known. -1 means no colour: the background stays as it is
     * and the foreground comes from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
    }

    /**
     * Called when delayed ads may be loaded.
     */
    public void onDelayedAdLoad()
    {
    }

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu after it inflated its own items; withBaseItems asks for the
     * base's own items, of which there are none. Returns true, so the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            Intent parent = getParentIntent();
            if (parent != null)
            {
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first parent class that exists and is not this screen, while the parent is reachable;
     * otherwise null and no Up is offered.
     */
    private Intent getParentIntent()
    {
        if (isParentReachable())
        {
            for (String name : getParentClassNamesArray())
            {
                try
                {
                    Class<?> parent = Class.forName(name);
                    if (parent != getClass())
                    {
                        return new Intent(this, parent);
                    }
                }
                catch (ClassNotFoundException e)
                {
                    // not in this build: try the next one
                }
            }
        }
        return null;
    }

    /**
     * Tells whether the parent screen can be reached in the given design style: the app's screens
     * follow the material style when the theme defines colorPrimary.
     */
    public static class ParentChecker
    {
        public boolean isReachable(Context context, String style)
        {
            return "material".equals(style)
                    && context.getTheme().resolveAttribute(R.attr.colorPrimary, new TypedValue(), true);
        }
    }
}
