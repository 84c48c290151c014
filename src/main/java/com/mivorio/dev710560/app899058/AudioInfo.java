package com.mivorio.dev710560.app899058;

/** The tags read from a track; a null tag was not found. */
public final class AudioInfo {
    /**
     * All four start null and are set only by the code that reads the tags.
     */
    public String title, artist, album, year;
}
