/*
 * Loads a cache index file on a background worker, hands it to AudioCacheService and broadcasts
 * the outcome locally. onHandleIntent resolves EXTRA_FILENAME among the app's private files and
 * calls read to parse it into a fresh map sized by the default cache size. Unless the service was
 * destroyed meanwhile, it registers the map under that same name, then calls reply with
 * FILE_NOT_FOUND, LOADED, CANCELLED or ERROR. AudioCacheSaver and AudioCacheUpdater reuse read,
 * reply and the prefix P.
 */
package com.mivorio.dev710560.app899058;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads a saved cache index and registers it with AudioCacheService under its file name. */
public class AudioCacheLoader extends IntentService {
    static final String P = "com.mivorio.dev710560.app899058.";
    static final String EXTRA_FILENAME = P + "extra.FILENAME";

    /**
     * Set from onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** The index saved in the file, read into a new map. */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = new FileInputStream(file)) {
            map.readJson(Playlist.readText(in));
        }
        return map;
    }

    /** Sends the result with the request's extras. */
    static void reply(Context context, String action, Intent request) {
        Intent reply = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras back lets a receiver tell which file name the reply is for.
        if (request.getExtras() != null) {
            reply.putExtras(request.getExtras());
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        File file = getFileStreamPath(fileName);
        String result;
        if (!file.isFile()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = read(file);
                // The file is still read in full when cancelled; only the registration is skipped.
                result = cancelled ? "CANCELLED" : "LOADED";
                if (!cancelled) {
                    AudioCacheService.registerCache(fileName, map);
                }
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        // For example, a successful load broadcasts the action P +
        // "AudioCacheLoader.broadcast.LOADED".
        reply(this, P + "AudioCacheLoader.broadcast." + result, intent);
    }
}
