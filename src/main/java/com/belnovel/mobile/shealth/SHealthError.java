package com.belnovel.mobile.shealth;

/**
 * What went wrong in SHealthService; sent to the app by SHealthProxy.
 */
public enum SHealthError {
	/** Samsung Health is missing, old, disabled or not yet agreed to; the user was sent to fix it. */
	RESOLVING_CONNECTION_FAILED,
	/** Samsung Health could not be connected and the user cannot fix it. */
	CONNECTION_FAILED,
	/** The service was started with an action it does not know. */
	INVALID_DATA_TYPE
}
