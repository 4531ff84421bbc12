package com.mivorio.dev686881.app884088;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// PLACEHOLDER on branch ads only, so that the ad helpers compile: the real AudioService replaces it.
public class AudioService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
