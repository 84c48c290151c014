/*
 * Marks one URL as downloaded and pinned in a named cache index and writes that index to its file.
 * onHandleIntent takes the registered map from AudioCacheService if there is one, and otherwise
 * reads the saved file or starts an empty map. It updates the entry, saves the map through
 * AudioCacheSaver.write and broadcasts SAVED, CANCELLED or ERROR with AudioCacheLoader.reply.
 */
package com.mivorio.dev710560.app899058;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache index other than AudioCacheService's current one, and
 * saves that index.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;
    private static final String P = AudioCacheLoader.P;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a reply.
        if (!(P + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String cacheName = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(P + "extra.KEY");
        String path = intent.getStringExtra(P + "extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(cacheName);
            if (map == null) {
                File file = getFileStreamPath(cacheName);
                map = file.isFile() ? AudioCacheLoader.read(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            if (cancelled) {
                result = "CANCELLED";
            } else {
                String directory = map.getDirectory() + "/";
                // A path inside the cache directory is stored relative to it, so directory +
                // "/abc.mp3" becomes "abc.mp3" and getFilePath can rebuild it; other paths stay as
                // given.
                map.setPath(key, path.startsWith(directory) ? path.substring(directory.length()) : path);
                map.setFlag(key, true);
                // The state is set last, so its status report follows the path and the pin.
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, cacheName, map);
                result = "SAVED";
            }
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
        }
        AudioCacheLoader.reply(this, P + "AudioCacheUpdater.broadcast." + result, intent);
    }
}
