package com.torvevio.cheba.malak.app.zrikaphone;

/**
 * Where the playlist manager stands. Stored by name in the manager's preferences and sent by name
 * in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDED,
    SAVED,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING
}
