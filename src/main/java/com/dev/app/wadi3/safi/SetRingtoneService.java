package com.dev.app.wadi3.safi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the public folder for its sound type, registers it with the media store and
 * makes it the default ringtone, notification sound or alarm. The result goes out as a local
 * RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.dev.app.wadi3.safi.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        // A live stream has no file that could become a system sound.
        if (item != null && !item.type.isLiveStream())
        {
            try
            {
                setSound(item, folder, type);
                set = true;
            }
            catch (IOException | SecurityException e)
            {
                e.printStackTrace();
            }
        }
        final Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * From Android 10 on the media store makes the file in the folder for the type; before, the
     * file is written there and registered by its path.
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException
    {
        final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        final String name = Uri.parse(item.uri).getLastPathSegment();
        final String mimeType = URLConnection.guessContentTypeFromName(name);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final Uri uri;
        final OutputStream out;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = uri != null ? getContentResolver().openOutputStream(uri) : null;
        }
        else
        {
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            final File file = new File(dir, name);
            out = new FileOutputStream(file);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        if (out == null)
        {
            throw new IOException("Not registered: " + name);
        }
        // Assets are read from the playlist folder, remote tracks are downloaded and anything
        // else is a local file.
        final InputStream in;
        try
        {
            in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
        }
        catch (IOException | RuntimeException e)
        {
            out.close();
            throw e;
        }
        try
        {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
            {
                out.write(buffer, 0, n);
            }
        }
        finally
        {
            in.close();
            out.close();
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
