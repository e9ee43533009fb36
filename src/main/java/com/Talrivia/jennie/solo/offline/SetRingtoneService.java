/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track, its asset
 * folder and the sound type from extras, picks the matching public folder and media store flag,
 * copies the bytes, inserts a media store row and makes it the default for that type. Any
 * IOException or RuntimeException along the way turns the broadcast into ERROR, and either way the
 * broadcast carries the requested type.
 */
package com.Talrivia.jennie.solo.offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: the track (an asset under
 * AUDIO_FOLDER, or a file) is copied into the public folder for that kind of sound, registered
 * with the media store as that kind, and set as the default. RINGTONE_SET, or ERROR when a step
 * fails, is broadcast locally.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.Talrivia.jennie.solo.offline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone, and any value other than notification or alarm is also
        // treated as a ringtone.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the success result; the catch only changes its action.
        final Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            final String directory;
            final String isType;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                isType = MediaStore.Audio.Media.IS_NOTIFICATION;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
                isType = MediaStore.Audio.Media.IS_ALARM;
            } else {
                directory = Environment.DIRECTORY_RINGTONES;
                isType = MediaStore.Audio.Media.IS_RINGTONE;
            }
            final File copy = new File(Environment.getExternalStoragePublicDirectory(directory),
                    AudioItem.getBaseName(item.uri));
            // The mkdirs result is ignored; if the folder cannot be made, opening the output
            // throws and the result is ERROR.
            copy.getParentFile().mkdirs();
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)
                    : new FileInputStream(item.uri);
                 OutputStream out = new FileOutputStream(copy)) {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            }
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : copy.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(isType, true);
            // getContentUriForPath picks the media store table for the volume that holds the copy.
            final Uri sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
            // A refused insert becomes an IOException, so it takes the same ERROR path.
            if (sound == null) {
                throw new IOException("The media store did not take " + copy);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (IOException | RuntimeException e) {
            result.setAction(PREFIX + "ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
