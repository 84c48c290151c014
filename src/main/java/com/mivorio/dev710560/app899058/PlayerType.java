package com.mivorio.dev710560.app899058;

/** The kind of player a screen uses. */
public enum PlayerType {
    /**
     * The only value, so every screen gets the same kind of player.
     */
    STREAM
}
