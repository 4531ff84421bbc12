package com.mivorio.dev686881.app884088;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev686881.app884088.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: marks KEY downloaded
 * with the file of PATH in that file's map (registered or read) and saves it. Answers SAVED or
 * ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.mivorio.dev686881.app884088.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                File file = getFileStreamPath(fileName);
                map = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(null);
            }
            map.setFileName(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev686881.app884088.AudioCacheUpdater.broadcast." + result);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
