package com.mivorio.dev710560.app899058;

/** A SHOUTcast station's status, as its 7.html page gives it. */
public final class ShoutcastInfo {
    /**
     * Every unreadable station gets this one instance, so changing one of its public fields
     * changes it for all of them.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** Non-zero while the station broadcasts. */
    public int online;
    public int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    /**
     * Starts as an empty string, so a station that gives no title yields "" rather than null.
     */
    String songTitle = "";

    /** The shared result of a station that could not be read. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
