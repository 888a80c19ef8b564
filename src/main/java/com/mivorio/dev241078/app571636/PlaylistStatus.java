package com.mivorio.dev241078.app571636;

/**
 * The step a playlist manager service is in, or the outcome of its last step. The managers keep
 * its name in their shared preferences and in the EXTRA_STATUS of their broadcasts.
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
