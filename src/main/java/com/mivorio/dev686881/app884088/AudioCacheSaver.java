/*
 * Saves an audio cache map to the app's files dir on an IntentService worker thread. Each start
 * request first puts the service in the foreground with a download-icon notification, then super
 * queues it. onHandleIntent looks up the map AudioCacheService registered under EXTRA_FILENAME,
 * writes it through write and broadcasts SAVED or ERROR locally. write is the counterpart of
 * AudioCacheLoader.read.
 */
package com.mivorio.dev686881.app884088;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the map AudioCacheService registered under a file name to that file of the files dir,
 * one request at a time, and answers SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start request, before super hands the intent to the worker.
        startForeground(R.id.audio_cache_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // A name with no registered map gives null, so the reply is ERROR and the file is not
        // touched.
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        try {
            if (map != null) {
                write(this, fileName, map);
                result = "SAVED";
            }
        }
        catch (IOException e) {
            // The exception is only printed, and result stays ERROR.
            e.printStackTrace();
        }
        Intent reply = new Intent("com.mivorio.dev686881.app884088.AudioCacheSaver.broadcast." + result);
        // Only the file name goes into the reply; the request's other extras are not copied,
        // unlike in the loader.
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    /**
     * Writes a temporary file under the map's lock and puts it in place of the old one.
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(fileName);
        // The temp file is made in the target's own directory, so renameTo only moves it within
        // that directory.
        File temp = File.createTempFile(fileName, null, file.getParentFile());
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            // Holding the map's lock for the whole loop keeps the count and the entries in step,
            // since the AudioCacheMap setters lock the same object.
            synchronized (map) {
                // The count comes first, so read knows how many records follow.
                out.writeInt(map.items.size());
                for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.fileName);
                    out.writeBoolean(item.downloaded);
                    out.writeUTF(item.state.name());
                    out.writeInt(item.progress);
                }
            }
        }
        finally {
            out.close();
        }
        // When the rename fails, the temp file is removed and the IOException makes onHandleIntent
        // answer ERROR.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}
