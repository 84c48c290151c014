/*
 * Saves the index AudioCacheService holds under a file name back to that private file and
 * broadcasts the outcome. Each start puts the service in the foreground with workNotification
 * before IntentService queues the intent. onHandleIntent looks up the map by
 * AudioCacheLoader.EXTRA_FILENAME, calls write and replies with SAVED, CANCELLED or ERROR.
 * onDestroy marks the worker cancelled and removes the notification.
 */
package com.mivorio.dev710560.app899058;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.json.JSONException;

import java.io.IOException;

/** Writes a registered cache index to its file, in the foreground. */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The quiet notification the cache's workers show while they run. */
    static Notification workNotification(Context context) {
        // Built on the "audio_cache" channel and marked ongoing; AudioCacheUpdater shows it too,
        // under its own notification id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setOngoing(true)
                .build();
    }

    /** Writes the index through a temporary file, so a failed write keeps the old one. */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        Playlist.writeText(context.getFileStreamPath(fileName), map.toJson());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the intent is queued, so the notification is up while work
        // is pending.
        startForeground(NOTIFICATION_ID, workNotification(this));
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
        String fileName = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // ERROR also covers a file name with no registered map and a failed write.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        AudioCacheLoader.reply(this, AudioCacheLoader.P + "AudioCacheSaver.broadcast." + result, intent);
    }
}
