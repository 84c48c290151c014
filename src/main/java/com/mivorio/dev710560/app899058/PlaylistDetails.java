/*
 * Holds the modes and descriptive fields shared by Playlist and its expander, and moves them all
 * by reflection over this class's own declared fields. Because of that, a field added here is
 * copied, saved and loaded with no further code. Copying transfers each value from another
 * instance. Saving puts each set value into a JSON object under the field's name, and loading
 * reads back only the keys present, leaving the other fields unchanged.
 */
package com.mivorio.dev710560.app899058;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The modes and descriptive fields that a playlist and its expander share: the expander's are
 * copied to the playlist it builds, and a playlist's are saved in its file.
 */
abstract class PlaylistDetails {
    public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Null by default, so it is left out of a saved file.
     */
    public Playlist.ExpandMode expandMode;

    public String displayTitle, description, author, imageUrl, artwork, artworkUrl, image, link, website,
            copyright, album, artist, genre, category, creator, info, annotation, tableOfContents, sortType,
            mediaFolder, artFolder, playlistFolder, thumbFolder, filesTag, titlesTag, descriptionsTag,
            trackTypesTag, defaultTrackType, metadata;
    /**
     * These int fields are never null, so they are always written to a saved file.
     */
    public int position, tracks, sortRank, currentTrack, currentPosition;

    private static Field[] fields() {
        // Only fields declared on this class, so the subclasses' own fields (a Playlist's id, name
        // and tracks) are not handled here.
        return PlaylistDetails.class.getDeclaredFields();
    }

    private static boolean isDetail(Field field) {
        // Static fields are not details and are skipped by copy, write and read.
        return !Modifier.isStatic(field.getModifiers());
    }

    void copyDetailsFrom(PlaylistDetails other) {
        try {
            for (Field field : fields()) {
                if (isDetail(field)) {
                    // A reference copy: both objects then share the same string and enum values.
                    field.set(this, field.get(other));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Enums are written by name; an unset field is left out. */
    void writeDetails(JSONObject json) throws JSONException {
        try {
            for (Field field : fields()) {
                Object value = isDetail(field) ? field.get(this) : null;
                if (value != null) {
                    // RepeatMode.ALL_TRACKS is written as "ALL_TRACKS"; strings and ints are
                    // written as they are.
                    json.put(field.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void readDetails(JSONObject json) throws JSONException {
        try {
            for (Field field : fields()) {
                // A key missing from the file keeps the field's current value, such as its default
                // mode.
                if (!isDetail(field) || !json.has(field.getName())) {
                    continue;
                }
                Class<?> type = field.getType();
                if (type == int.class) {
                    field.setInt(this, json.getInt(field.getName()));
                } else if (type.isEnum()) {
                    // The stored name must match a constant exactly; any other name throws
                    // IllegalArgumentException, reported below as a JSONException.
                    field.set(this, Enum.valueOf((Class) type, json.getString(field.getName())));
                } else {
                    // Every other detail field is a String.
                    field.set(this, json.getString(field.getName()));
                }
            }
        } catch (IllegalAccessException | IllegalArgumentException e) {
            // Reflection and enum errors become a JSONException, which PlaylistLoader.getPlaylist
            // turns into FAILED.
            throw new JSONException(e.toString());
        }
    }
}
