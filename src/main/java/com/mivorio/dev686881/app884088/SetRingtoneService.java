/*
 * Takes intents one at a time on the IntentService worker. It reads the AudioItem, asset folder
 * and ringtone type extras, copies the track's bytes into a new shared audio file, adds that file
 * to MediaStore with the flag for its type, and makes it the default sound of that type. From
 * Android 10 MediaStore creates and opens the file itself; on older versions the file is written
 * to the public directory first and added afterwards with its path. A local broadcast whose action
 * ends in RINGTONE_SET or ERROR reports the result.
 */
package com.mivorio.dev686881.app884088;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (a bundled asset, else its URL) to the shared folder of the sound type, adds it
 * to MediaStore as that kind of sound and makes it the default one; answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String P = "com.mivorio.dev686881.app884088.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // Without this extra the sound is treated as a ringtone.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        try {
            // Any type other than notification or alarm, TYPE_RINGTONE included, goes to the
            // ringtones folder.
            String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file name is the last segment of the track URL, for example "bell.mp3" from
            // "clips/bell.mp3".
            String name = new File(item.url).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For each of the three standard types exactly one flag is true; any other value
            // leaves all three false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            ContentResolver resolver = getContentResolver();
            Uri uri = null;
            File file = null;
            InputStream in = item.isAsset() ? getAssets().open(AudioService.assetPath(folder, item.url))
                    : new URL(item.url).openStream();
            try {
                OutputStream out;
                // From Android 10 MediaStore makes the file in the shared folder itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    out = resolver.openOutputStream(uri);
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(dirName);
                    dir.mkdirs();
                    file = new File(dir, name);
                    out = new FileOutputStream(file);
                }
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // Only the older path sets file; its MediaStore entry is made now, after the copy,
            // with DATA pointing at the written file.
            if (file != null) {
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // A null uri means no MediaStore entry was made, and the reply is ERROR.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                set = true;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(P + (set ? "RINGTONE_SET" : "ERROR")).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
