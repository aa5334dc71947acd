/*
 * Stages of loading, expanding and saving a playlist with their outcomes; loading and expanding
 * can also be cancelled.
 */
package com.mivorio.dev900778.app1067547;

/**
 * Where a playlist manager is with its playlist. Stored and broadcast by name.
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
