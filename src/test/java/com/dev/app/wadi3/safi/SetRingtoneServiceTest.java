/*
 * Drives SetRingtoneService directly with the extras a screen puts in its intent, taking items and
 * folder from the playlist AudioServiceTest builds. A local receiver records each RINGTONE_SET or
 * ERROR broadcast by its action name, and the tests check these alongside the system's default
 * sound URIs.
 */
package com.dev.app.wadi3.safi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService with the extras the screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Every extra and action carries this prefix; the receiver strips it so the results read as
     * short names.
     */
    private static final String PREFIX = "com.dev.app.wadi3.safi.SetRingtoneService.";

    private final List<String> broadcasts = new ArrayList<String>();
    private Application app;
    private Playlist playlist;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        playlist = AudioServiceTest.screenPlaylist(app);
        final IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Only the part after the prefix is recorded, so a run reads as, for example,
                // [RINGTONE_SET].
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    private void set(AudioItem item, int type)
    {
        final Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent is called on the test thread, so the work is done when it returns. Idling
        // the main looper then delivers the local broadcasts it sent.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsTheAssetAsEachSoundType() throws Exception
    {
        final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int type : types)
        {
            set(playlist.getItem(0), type);
            final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            // The copy behind the new default URI must have the same length as the chime asset of
            // item 0.
            try (AssetFileDescriptor asset = app.getAssets().openFd(playlist.folder + "/chime.wav");
                 AssetFileDescriptor copy = app.getContentResolver().openAssetFileDescriptor(uri, "r"))
            {
                assertEquals(asset.getLength(), copy.getLength());
            }
        }
        // One RINGTONE_SET for each of the three types, in order.
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", broadcasts.toString());
    }

    @Test
    public void refusesALiveStream()
    {
        set(playlist.getItem(2), RingtoneManager.TYPE_RINGTONE);
        // Item 2 is a live stream: the service sends only ERROR and leaves the ringtone unset.
        assertEquals("[ERROR]", broadcasts.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
