/*
 * Makes a track the system default sound of one type. onHandleIntent reads the track, its asset
 * folder and the sound type from extras, and skips live items. setSound picks the target folder
 * and MediaStore flag, streams the bytes through open and copy, registers the copy with the
 * MediaStore and points the default at the new entry. The outcome goes back as one local
 * broadcast, RINGTONE_SET or ERROR, so a caller learns it only through LocalBroadcastManager.
 */
package com.mivorio.dev710560.app899058;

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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the ringtone, notification or alarm sound: copies the bundled or cached file to
 * the public sounds folder, registers it in the MediaStore and sets it as the default.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of every extra key and reply action; senders and receivers must build their names
     * from the same string.
     */
    private static final String P = "com.mivorio.dev710560.app899058.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // A missing type falls back to the ringtone, and setSound also treats any value other than
        // notification or alarm as a ringtone.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        // Live items have no file to copy, so they go straight to the ERROR reply.
        if (item != null && !item.type.isLive()) {
            try {
                set = setSound(item, folder, type);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        // The reply carries CATEGORY_DEFAULT, so only receiver filters that also list that
        // category match it.
        Intent reply = new Intent(P + (set ? "RINGTONE_SET" : "ERROR")).addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "music" and uri "a.mp3" this opens "music/a.mp3"; a null or empty folder
            // opens the uri at the assets root.
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        AudioCacheMap cache = AudioCacheMap.EMPTY;
        // Other tracks are read from the local file path the cache map derives from the item's
        // uri.
        return new FileInputStream(cache.getFilePath(cache.generatePath(item.uri)));
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        // The type chooses both the public folder the copy goes into and the MediaStore column
        // that marks it as usable for that type.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }
        // The copy keeps the last segment of the uri as its file name, e.g. "sounds/bell.mp3"
        // gives "bell.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(flag, true);
        Uri sound;
        try (InputStream in = open(item, folder)) {
            // From API 29 the MediaStore row is inserted first, with a relative path, and the
            // bytes are then written to the uri it returns.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = resolver.openOutputStream(sound)) {
                    copy(in, out);
                }
            } else {
                // Before API 29 the file is written straight into the public folder and then
                // registered by its absolute path in DATA.
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The public folder may not exist yet on the device.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                sound = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
            }
        }
        // A failed insert leaves no entry to make the default, so the reply becomes ERROR.
        if (sound == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        return true;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KiB chunks until read returns -1 at end of stream, writing only the n bytes
        // each read filled.
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
