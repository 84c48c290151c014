/*
 * Downloads one URL per queued intent to a file or directory on the worker thread, reporting each
 * stage as a local broadcast. onHandleIntent reads the extras, download resolves the target file,
 * holds a Wi-Fi lock and lets FileFetcher save the body while ProgressTracker sends PROGRESS
 * broadcasts. A CANCEL intent is handled in onStartCommand on the main thread and only sets flags,
 * so the volatile fields uri, timestamp and cancelled carry state between the two threads. Each
 * broadcast copies the request's extras first and then sets its own keys over them.
 */
package com.mivorio.dev710560.app899058;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.mivorio.dev710560.app899058.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev710560.app899058.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev710560.app899058.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev710560.app899058.extra.ERROR_MESSAGE";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev710560.app899058.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev710560.app899058.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev710560.app899058.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev710560.app899058.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev710560.app899058.extra.TOTAL_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev710560.app899058.extra.TIMESTAMP";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev710560.app899058.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app899058.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev710560.app899058.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev710560.app899058.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev710560.app899058.FileDownloader.broadcast.CANCELLED";
    /**
     * Set in onCreate, so it exists before any intent is handled.
     */
    LocalBroadcastManager broadcastManager;

    private volatile boolean cancelled;
    private volatile String uri;
    private volatile long timestamp;
    /**
     * Kept as a field so a cancel or onDestroy can flag the running download; replaced for each
     * download.
     */
    ProgressTracker tracker;

    public FileDownloader() {
        super("FileDownloader");
    }

    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent request) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // This is not an IOException, so it leaves this method without an ERROR broadcast
                // or the Wi-Fi lock.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }
        // Without overwrite, an existing file is returned without any network request, and the
        // caller then reports it as downloaded.
        if (!overwrite) {
            if (file.exists()) {
                return file;
            }
        }
        WifiManager wm = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the one release in finally is enough however often
                // acquire ran; an unsupported acquire is only logged and the download goes on.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String path = file.getAbsolutePath();
            Intent msg = new Intent();
            msg.setAction(BROADCAST_DOWNLOADING);
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            if (request != null) {
                // Request extras go in first so FROM_URI and TO_PATH below replace any stale
                // values with the resolved absolute path.
                msg.putExtras(request.getExtras());
            }
            msg.putExtra(EXTRA_FROM_URI, fromUri);
            msg.putExtra(EXTRA_TO_PATH, path);
            broadcastManager.sendBroadcast(msg);
            // The tracker gets its own copy of the request intent.
            tracker = new ProgressTracker(fromUri, new Intent(request));
            ProgressTracker progressTracker = tracker;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection response = FileFetcher.open(fromUri, acceptHeader, null, 30000, 60000);
            if (response != null) {
                // A rejected content type is thrown as FileNotFoundException, an IOException, so
                // it becomes an ERROR broadcast with the message below.
                if (unacceptableMimeTypes != null && FileFetcher.isUnacceptableContentType(response, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                FileFetcher.save(response, file, progressTracker);
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            broadcastError(fromUri, msg, request);
        } finally {
            // The lock is released on success, on IOException and on any other exception alike.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent request) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null) {
            // Copied extras let receivers match this broadcast to their own request.
            intent.putExtras(request.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent request) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null) {
            intent.putExtras(request.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags any download still running so its tracker stops reporting progress.
        cancelled = true;
        if (tracker != null) {
            tracker.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Reset per request so a cancel of an earlier download does not carry over.
        cancelled = false;
        uri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // A request missing either extra yields an ERROR broadcast and no network access.
        if (uri == null || toPath == null) {
            broadcastError(uri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File outputFile = download(uri, toPath, acceptHeader, unacceptableTypes, overwrite, intent);
        // Cancelled is checked first, so a cancel arriving mid-download gives CANCELLED even if a
        // file came back; a null result without cancel has already sent its ERROR.
        if (cancelled) {
            broadcastCancelled(uri, intent);
        } else if (outputFile != null) {
            String fromUri = uri;
            String path = outputFile.getAbsolutePath();
            Intent msg = new Intent();
            msg.setAction(BROADCAST_DOWNLOADED);
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                msg.putExtras(intent.getExtras());
            }
            msg.putExtra(EXTRA_FROM_URI, fromUri);
            msg.putExtra(EXTRA_TO_PATH, path);
            broadcastManager.sendBroadcast(msg);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel intents never reach the work queue and run while a download may be in
            // progress on the worker thread.
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelRequestUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelRequestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean stillSame = true;
                // A cancel stamped earlier than the running request targets an older one: with a
                // cancel at 100 and the current download at 200, stillSame is false and nothing is
                // cancelled; a zero on either side skips this test.
                if (cancelRequestTimestamp != 0 && timestamp != 0 && cancelRequestTimestamp < timestamp) {
                    stillSame = false;
                }

                // A cancel without a URI stops whatever is running; an empty URI stops nothing;
                // otherwise the URI must equal the running one.
                if (cancelRequestUri == null || (cancelRequestUri.length() > 0 && cancelRequestUri.equals(uri) && stillSame)) {
                    cancelled = true;
                    if (tracker != null) {
                        tracker.cancelled = true;
                    }
                    broadcastCancelled(uri, intent);
                }
                // A cancel is not queued as a download request.
                return START_NOT_STICKY;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends PROGRESS broadcasts for one download and reports the cancel flag back to FileFetcher.
     */
    final class ProgressTracker implements FileFetcher.ProgressListener {
        private String uri;
        private Intent intent;
        boolean cancelled;
        private long totalBytes;

        ProgressTracker(String uri, Intent intent) {
            this.uri = uri;
            this.intent = intent;
        }

        @Override public final int getBufferSize() {
            // The buffer is 5% of the total but never under 2 MiB: 100 MB gives 5 MB, while 10 MB
            // gives 0.5 MB, so 2 MiB is used.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        /**
         * Progress broadcasts stop once cancelled; the return value hands that flag to the caller.
         */
        @Override public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                String fromUri = uri;
                long totalBytes = this.totalBytes;
                Intent request = intent;

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (request != null) {
                    intent.putExtras(request.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                // Zero until setTotalBytes is called.
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }

            return cancelled;
        }

        @Override public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

}
