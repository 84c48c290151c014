/*
 * Fetches a SHOUTcast server's 7.html page for a stream URL in the background and parses its
 * comma-separated status line into a ShoutcastInfo. doInBackground builds the page address from
 * the stream's scheme, host and port, and records an error code in a field whenever it returns
 * null. onPostExecute then reports that code with the URL to the listener and still delivers an
 * empty info, so onInfoLoaded is called on every run.
 */
package com.mivorio.dev710560.app899058;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's station status from the 7.html page of its SHOUTcast server:
 * current listeners, status, peak, maximum, unique listeners, bitrate and song title.
 */
public class FetchArtInfoTask extends LoadTask<String, ShoutcastInfo> {
    /** The page could not be parsed. */
    static final int ERROR_UNPARSABLE = -1;
    /** The network failed; worth trying again. */
    static final int ERROR_NETWORK = -2;
    /** The server answered with an error or is no SHOUTcast server. */
    static final int ERROR_NOT_A_STATION = -3;

    public interface DownloadListener2 {
        void onInfoLoaded(ShoutcastInfo info);

        void onError(String url, int code);
    }

    private final DownloadListener2 listener;
    private String url;
    private int errorCode;

    public FetchArtInfoTask(DownloadListener2 listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            Uri stream = Uri.parse(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getHost()
                    + (stream.getPort() == -1 ? "" : ":" + stream.getPort()) + "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any non-2xx status, for example 404, means the server is not treated as a
                // station.
                if (connection.getResponseCode() / 100 != 2) {
                    errorCode = ERROR_NOT_A_STATION;
                    return null;
                }
                String page;
                try (InputStream in = connection.getInputStream()) {
                    page = Playlist.readText(in);
                }
                return parse(page);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            errorCode = ERROR_NETWORK;
            return null;
        }
    }

    private ShoutcastInfo parse(String page) {
        int start = page.toLowerCase().indexOf("<body>");
        int end = page.toLowerCase().indexOf("</body>");
        if (start < 0 || end < start) {
            errorCode = ERROR_NOT_A_STATION;
            return null;
        }
        // The 6 skips the length of "<body>"; the limit of 7 keeps commas in the song title, so
        // "3,1,10,100,5,128,A, B" gives the title "A, B".
        String[] fields = page.substring(start + 6, end).trim().split(",", 7);
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            errorCode = ERROR_UNPARSABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(url, errorCode);
            // The listener gets onError first and then onInfoLoaded with the empty info.
            info = ShoutcastInfo.empty();
        }
        listener.onInfoLoaded(info);
    }
}
