/*
 * Loads one saved audio cache map on an IntentService worker thread. onHandleIntent takes the file
 * name from EXTRA_FILENAME, reads that file of the app's files dir through read, registers the map
 * with AudioCacheService and broadcasts the outcome locally. read expects the layout that
 * AudioCacheSaver.write produces.
 */
package com.mivorio.dev686881.app884088;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev686881.app884088.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the files dir, one request at a time, registers its map with
 * AudioCacheService and answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // When read throws, registerCache is never reached, so a missing or broken file
            // registers nothing.
            AudioCacheService.registerCache(fileName, read(getFileStreamPath(fileName)));
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            result = "ERROR";
        }
        // The action ends in the result, as in "...AudioCacheLoader.broadcast.FILE_NOT_FOUND", so
        // a receiver can filter each outcome.
        Intent reply = new Intent("com.mivorio.dev686881.app884088.AudioCacheLoader.broadcast." + result);
        // Copying every request extra into the reply lets the receiver match it to its request.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * A download that was running when the file was saved is queued again.
     */
    static AudioCacheMap read(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // The map has no delete listener and no status listener yet, so the setters below send
            // no change reports while it loads.
            AudioCacheMap map = new AudioCacheMap(null);
            // A stored count of zero or less gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                // Fields are read in the order write stores them: key, file name, downloaded flag,
                // state name, progress.
                String key = in.readUTF();
                map.setFileName(key, in.readUTF());
                map.setDownloaded(key, in.readBoolean());
                // valueOf needs the exact constant name that write stored through name().
                CacheState state = CacheState.valueOf(in.readUTF());
                map.setStatus(key, (state == CacheState.DOWNLOADING) ? CacheState.QUEUED : state);
                map.setProgress(key, in.readInt());
            }
            return map;
        }
        finally {
            in.close();
        }
    }
}
