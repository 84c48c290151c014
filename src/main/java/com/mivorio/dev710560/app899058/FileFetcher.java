/*
 * Provides the HTTP steps of a download: open connects and rejects any non-2xx reply,
 * isUnacceptableContentType screens the reply's media type, and save streams the body to disk.
 * save writes to a ".part" file and reports progress to the listener, which may stop the transfer.
 * It renames the part file to the target only after a complete read, and it disconnects the
 * connection on every path.
 */
package com.mivorio.dev710560.app899058;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/** Fetches a URL to a file for FileDownloader. */
public final class FileFetcher {

    public interface ProgressListener {
        /**
         * How many new bytes must arrive between progress reports.
         */
        int getBufferSize();

        /** Returns true to stop the transfer. */
        boolean onProgress(long progressBytes);

        /**
         * Receives the response's Content-Length, which is -1 when the server sends none.
         */
        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /** A connection whose response is a success; a 404 throws FileNotFoundException. */
    public static HttpURLConnection open(String url, String acceptHeader, Map<String, String> extraHeaders,
                                         int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (extraHeaders != null) {
            for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        int status = connection.getResponseCode();
        if (status / 100 != 2) {
            // The connection is closed before throwing, so callers only hold connections that
            // succeeded.
            connection.disconnect();
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                // A 404 gets its own exception type, so callers can tell a missing file from other
                // failures such as a 500 or a 304.
                throw new FileNotFoundException(url);
            }
            throw new IOException("HTTP " + status + " for " + url);
        }
        return connection;
    }

    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        // Parameters are cut off, so "audio/mpeg; charset=x" compares as "audio/mpeg"; a missing
        // header is accepted.
        String mediaType = type.split(";")[0].trim().toLowerCase(Locale.US);
        for (String unacceptable : unacceptableMimeTypes) {
            if (mediaType.equalsIgnoreCase(unacceptable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response to the file through a temporary file, reporting progress; a cancel or an
     * error leaves no file behind.
     */
    public static void save(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        File partial = new File(file.getPath() + ".part");
        boolean complete = false;
        try {
            listener.setTotalBytes(connection.getContentLengthLong());
            long done = 0;
            long reported = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // With a buffer size of 65536 and full 8192-byte reads, a report goes out
                    // every eight reads; a stop request returns at once and the finally block
                    // deletes the part file.
                    if (done - reported >= listener.getBufferSize()) {
                        reported = done;
                        if (listener.onProgress(done)) {
                            return;
                        }
                    }
                }
            }
            // One final report with the total; stopping here still discards the finished part
            // file.
            if (listener.onProgress(done)) {
                return;
            }
            // Only a successful rename marks the download complete, so a failed rename also
            // deletes the part file.
            if (!partial.renameTo(file)) {
                throw new IOException("Cannot write " + file);
            }
            complete = true;
        } finally {
            if (!complete) {
                partial.delete();
            }
            connection.disconnect();
        }
    }
}
