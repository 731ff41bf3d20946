/*
 * Lists the stages a playlist's load, expansion and save pass through, each with an in-progress, a
 * result and an error value, plus cancelled values for load and expansion.
 */
package com.ixlerel.dev14624.app1091379;

/**
 * Status of a PlaylistManager's last load, expansion or save. The managers store it in
 * SharedPreferences by name() and read it back with valueOf().
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming or removing a constant makes valueOf throw for a value already
     * saved.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
