package com.mivorio.dev710560.app899058;

/** What a PlaylistManager last did with its playlist; saved and broadcast by name. */
public enum PlaylistStatus {
    /**
     * Saved by name, so renaming a value stops saved names from matching.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
