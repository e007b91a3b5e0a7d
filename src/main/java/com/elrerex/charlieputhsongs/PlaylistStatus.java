package com.elrerex.charlieputhsongs;

/**
 * The steps and outcomes of a playlist manager's LOAD, EXPAND and SAVE jobs. The managers store
 * the name of the latest one in their preferences.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
