package com.Dorvofen.Allaithpro;

/**
 * What a playlist manager's latest run did, as its preferences record it.
 */
public enum PlaylistStatus {
	/**
	 * Loading, expanding and saving each have a running, a done and an error value.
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
