/*
 * Stages of loading, expanding and saving a playlist file, each with its outcome, plus UNKNOWN.
 */
package com.Talrivia.jennie.solo.offline;

/**
 * What Audio480602_PlaylistManager last did with the playlist file. Stored by name, so the names
 * must not change.
 */
enum PlaylistStatus {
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
