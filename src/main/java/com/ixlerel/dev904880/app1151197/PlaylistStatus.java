/*
 * The states a playlist manager can report, covering loading, expanding (opening further tracks)
 * and saving, each with its own error and cancelled cases.
 */
package com.ixlerel.dev904880.app1151197;

/**
 * What a PlaylistManager last did or is doing; persisted by the managers and sent in their
 * broadcasts.
 */
public enum PlaylistStatus {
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
