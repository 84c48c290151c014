/*
 * Keeps a screen's tracks and a current index that is always -1 or valid, moved by advance,
 * previous and shuffle. PlaylistExpander collects tracks from resource arrays or by fetching RSS,
 * m3u or pls feeds, then builds a Playlist carrying its shared details. PlaylistLoader saves a
 * Playlist as JSON in the app's private files and reads it back, with a state that a cancel can
 * override. readText and writeText are the text input and output used by both.
 */
package com.mivorio.dev710560.app899058;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A screen's list of tracks, with the current index, the shuffle and repeat modes and the state
 * of the player that plays it. A screen and the AudioService share one instance.
 */
public final class Playlist extends PlaylistDetails {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public enum ExpandMode { AUTOMATIC }

    /** The owning screen's class name; with name, the playlist's identity. */
    public String id;
    /** The storage key. */
    public String name;
    /** Asset sub-folder of the tracks; null or empty for none. */
    public String folder;
    /**
     * PlaylistAdapter reads this to choose the current row's pause or play icon.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; every write keeps it -1 or a valid index.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index that is not valid clears the current track (-1). */
    public void setCurrentIndex(int index) {
        // With 3 tracks, setCurrentIndex(3) or setCurrentIndex(-5) both give -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares references, so two tracks with equal fields are still told apart; shuffle
            // relies on this.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // A null uri skips the loop and gives -1.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps isCurrentIndex(-1) false when no track is current.
        return index != -1 && index == currentIndex;
    }

    /**
     * Moves the selection only. A manual step wraps past the end; at the end of a track the
     * repeat mode decides: the same track, a wrap to the first, or no track (-1).
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            // the current track plays again
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else {
            // With 3 tracks at index 2: a manual step gives 0, an automatic one gives -1 with
            // repeat OFF and 0 with ALL_TRACKS. From -1, any step gives 0.
            currentIndex = reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.OFF ? -1 : 0;
        }
    }

    /** Moves the selection back, wrapping from the first track to the last. */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else {
            // From index 0 or -1 it wraps to the last track; with 3 tracks, 0 becomes 2.
            currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        }
    }

    /** Reorders the tracks; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // The same object is found at its new position, so the current track stays selected.
            currentIndex = indexOf(current);
        }
    }

    public boolean isSamePlaylist(Playlist other) {
        // Only id and name are compared, not the tracks; two null ids with equal names match.
        return other != null && Objects.equals(id, other.id) && Objects.equals(name, other.name);
    }

    public boolean isIdenticalTo(Object other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Position by position, so the same tracks in another order count as different.
            if (!AudioItem.areSame(getItem(i), other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    /** Whether the resource lists hold a feed, which only a PlaylistManager can expand. */
    public static boolean isExpandable(Context context, int trackTypesArrayId, int trackFilesArrayId) {
        String[] types = context.getResources().getStringArray(trackTypesArrayId);
        String[] files = context.getResources().getStringArray(trackFilesArrayId);
        for (int i = 0; i < files.length; i++) {
            // A types array shorter than the files array passes null as the type for the extra
            // files.
            if (AudioItem.TrackType.parse(i < types.length ? types[i] : null, files[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /** Called before each comparison of playlists; there is nothing to prepare. */
    public static void prepare() {
    }

    private static String entry(String[] array, int index) {
        // A missing, short or null array entry becomes "", so parallel arrays of different lengths
        // never throw.
        return array != null && index < array.length && array[index] != null ? array[index] : "";
    }

    /**
     * Builds a playlist: on a screen from its resource arrays, in a PlaylistManager by expanding
     * the feeds the arrays name.
     */
    public static final class PlaylistExpander extends PlaylistDetails {
        private enum Step { PENDING, RUNNING, DONE }

        public String key;
        public String playlistId;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel or status check from another thread sees the latest value.
         */
        private volatile Step step = Step.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            playlistId = id;
            key = name;
        }

        public PlaylistExpander withResources(Context context, int filesArrayId, int titlesArrayId,
                                              int descriptionsArrayId, int trackTypesArrayId) {
            // The files array sets the track count; no feed is fetched here, so a feed entry stays
            // a single FEED track.
            String[] files = context.getResources().getStringArray(filesArrayId);
            String[] titles = context.getResources().getStringArray(titlesArrayId);
            String[] descriptions = context.getResources().getStringArray(descriptionsArrayId);
            String[] types = context.getResources().getStringArray(trackTypesArrayId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.parse(entry(types, i), files[i])));
            }
            return this;
        }

        /** Adds the listed tracks, fetching each feed and adding the tracks it lists instead. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            step = Step.RUNNING;
            // Cancellation is checked before each entry, so a feed fetch already under way
            // completes first; the step still ends as DONE.
            for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(entry(trackTypes, i), files[i]);
                if (type == AudioItem.TrackType.FEED) {
                    try {
                        // A feed entry is replaced by the tracks it lists, so the built playlist
                        // can be longer than the arrays.
                        items.addAll(fetchFeed(files[i]));
                    } catch (IOException | XmlPullParserException e) {
                        // a feed that cannot be read adds no tracks
                    }
                } else {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                }
            }
            step = Step.DONE;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // The built playlist gets the shared details and a copy of the track list; its current
            // index starts at -1.
            playlist.copyDetailsFrom(this);
            playlist.id = playlistId;
            playlist.name = key;
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return step == Step.PENDING;
        }

        public boolean isRunning() {
            return step == Step.RUNNING;
        }

        private static List<AudioItem> fetchFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each time out after 15000 ms, raising an IOException that
            // expand treats as an empty feed.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String text;
            try (InputStream in = connection.getInputStream()) {
                text = readText(in);
            } finally {
                // Runs on failure too, after the stream is closed.
                connection.disconnect();
            }
            // A first non-blank character of '<' marks RSS; anything else is read as an m3u or pls
            // line list.
            return text.trim().startsWith("<") ? parseRss(text) : parseList(text);
        }

        /** An RSS feed: one track for each item's enclosure. */
        private static List<AudioItem> parseRss(String text) throws IOException, XmlPullParserException {
            List<AudioItem> result = new ArrayList<>();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(text));
            // tag holds the latest start tag so that a text event is credited to it; it is cleared
            // at each end tag, so text after a closing tag is ignored.
            String title = "", description = "", enclosure = null, tag = null;
            boolean inItem = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("item".equals(tag)) {
                        inItem = true;
                        title = "";
                        description = "";
                        enclosure = null;
                    } else if (inItem && "enclosure".equals(tag)) {
                        // Null when the enclosure has no url attribute.
                        enclosure = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.TEXT && inItem && "title".equals(tag)) {
                    // Text can come in several events, so the trimmed parts are joined; "A" then
                    // "B" gives "AB".
                    title += parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && inItem && "description".equals(tag)) {
                    description += parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    // An item without an enclosure adds no track.
                    if ("item".equals(parser.getName()) && enclosure != null) {
                        result.add(new AudioItem(enclosure, title, description, AudioItem.TrackType.parse(null, enclosure)));
                    }
                    // Only the item's own end tag leaves item mode; closing title or description
                    // does not.
                    inItem &= !"item".equals(parser.getName());
                    tag = null;
                }
            }
            return result;
        }

        /** An m3u or pls list: its addresses, with the titles it gives them. */
        private static List<AudioItem> parseList(String text) {
            List<AudioItem> result = new ArrayList<>();
            List<String> plsTitles = new ArrayList<>();
            String title = "";
            for (String line : text.split("\\r?\\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    // "#EXTINF:123,Song" sets title "Song" for the next address line.
                    title = line.substring(line.indexOf(',') + 1).trim();
                } else if (line.matches("(?i)title\\d+=.*")) {
                    // pls titles are gathered in file order and matched to tracks by that order,
                    // not by their number.
                    plsTitles.add(line.substring(line.indexOf('=') + 1));
                } else if (line.matches("(?i)file\\d+=.*")) {
                    String uri = line.substring(line.indexOf('=') + 1);
                    result.add(new AudioItem(uri, "", "", AudioItem.TrackType.parse(null, uri)));
                } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[") && !line.matches("[A-Za-z]+\\d*=.*")) {
                    result.add(new AudioItem(line, title, "", AudioItem.TrackType.parse(null, line)));
                    // An EXTINF title applies to one address only.
                    title = "";
                }
            }
            for (int i = 0; i < plsTitles.size() && i < result.size(); i++) {
                // "Title1=A" and "Title2=B" with two File lines name the first two tracks A and B;
                // unmatched titles are dropped.
                result.get(i).title = plsTitles.get(i);
            }
            return result;
        }
    }

    static String readText(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            // Each line gets '\n', so "\r\n" endings become '\n' and the text always ends with a
            // newline.
            text.append(line).append('\n');
        }
        return text.toString();
    }

    /** Writes the file through a temporary one, so a failed write keeps the old file. */
    static void writeText(File target, String text) throws IOException {
        // The temporary file sits beside the target with ".tmp" added to its name.
        File temp = new File(target.getPath() + ".tmp");
        try (OutputStream stream = new FileOutputStream(temp)) {
            stream.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // A failed rename is reported as an IOException.
        if (!temp.renameTo(target)) {
            throw new IOException("Cannot replace " + target);
        }
    }

    /** Reads and writes a playlist's JSON file in the app's private files. */
    public static final class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private static final int VERSION = 1;

        /**
         * Public so a caller can set CANCELLED; finish then keeps it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * The save time read from the file by open, or the time of the last save.
         */
        public long timestamp;

        /**
         * Null with the no-argument constructor, which serves loading.
         */
        private final Playlist toSave;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist toSave) {
            this.toSave = toSave;
        }

        /** Reads the file and its save time; a corrupt file leaves the loader FAILED. */
        public void open(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            String text;
            // The name is resolved in the app's private files folder; a missing file raises an
            // IOException.
            try (InputStream in = new FileInputStream(context.getFileStreamPath(fileName))) {
                text = readText(in);
            }
            try {
                json = new JSONObject(text);
                // A file without a timestamp fails like unreadable JSON.
                timestamp = json.getLong("timestamp");
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
            }
        }

        /** The opened file's playlist, or null if it was not opened, is corrupt or was cancelled. */
        public Playlist getPlaylist(Context context) throws IOException {
            // open must have succeeded first.
            if (json == null || state != LoaderState.DONE) {
                return null;
            }
            try {
                Playlist playlist = new Playlist();
                // The null fallback keeps absent keys null, matching save, which omits null
                // values.
                playlist.id = json.optString("id", null);
                playlist.name = json.optString("name", null);
                playlist.folder = json.optString("folder", null);
                playlist.readDetails(json);
                JSONArray entries = json.getJSONArray("items");
                // Cancellation is checked between entries; a cancelled read returns null.
                for (int i = 0; i < entries.length() && state != LoaderState.CANCELLED; i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title"),
                            entry.optString("description"), AudioItem.TrackType.valueOf(entry.getString("type")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    playlist.items.add(item);
                }
                // Set after the tracks are added so that it is checked against the loaded count;
                // an out-of-range index becomes -1.
                playlist.setCurrentIndex(json.optInt("currentIndex", -1));
                return state == LoaderState.CANCELLED ? null : playlist;
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
                return null;
            }
        }

        /** Writes the playlist given at construction, stamped with the time now. */
        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                out.put("version", VERSION);
                // The same value is written and kept in timestamp.
                out.put("timestamp", timestamp = System.currentTimeMillis());
                out.put("id", toSave.id);
                out.put("name", toSave.name);
                out.put("folder", toSave.folder);
                // The field is read directly, so the saved index is -1 or valid.
                out.put("currentIndex", toSave.currentIndex);
                toSave.writeDetails(out);
                JSONArray entries = new JSONArray();
                for (AudioItem item : toSave.items) {
                    entries.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                out.put("items", entries);
                // Written through a temporary file, so a failed write leaves the previous save
                // readable.
                writeText(context.getFileStreamPath(fileName), out.toString());
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                // Marked FAILED, then reported to the caller as an IOException.
                throw new IOException(e);
            }
        }

        /** A cancel that came in meanwhile is kept. */
        private void finish(LoaderState result) {
            if (state != LoaderState.CANCELLED) {
                state = result;
            }
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
