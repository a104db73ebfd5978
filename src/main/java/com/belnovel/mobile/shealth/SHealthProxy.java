package com.belnovel.mobile.shealth;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.belnovel.mobile.BelnovelMobile;

/**
 * Sends SHealthService's errors and permission results to the app as local broadcasts. The app
 * registers a receiver with LocalBroadcastManager for these actions.
 */
public class SHealthProxy {

	public final static String ACTION_ERROR = "com.belnovel.mobile.shealth.error";
	public final static String ACTION_PERMISSIONS_CHANGED = "com.belnovel.mobile.shealth.permissions_changed";

	/** SHealthError extra of ACTION_ERROR */
	public final static String ERROR_KEY = "error";
	/** String[] extras of ACTION_PERMISSIONS_CHANGED: the data types granted and denied */
	public final static String ACCEPTED_KEY = "accepted";
	public final static String DENIED_KEY = "denied";

	static void notifyError(SHealthError error) {
		final Intent intent = new Intent(ACTION_ERROR);
		intent.putExtra(ERROR_KEY, error);
		sendLocalBroadcast(intent);
	}

	static void notifyPermissionsChanged(String[] accepted, String[] denied) {
		final Intent intent = new Intent(ACTION_PERMISSIONS_CHANGED);
		intent.putExtra(ACCEPTED_KEY, accepted);
		intent.putExtra(DENIED_KEY, denied);
		sendLocalBroadcast(intent);
	}

	/**
	 * Dropped without notice when BelnovelMobile has no application context.
	 */
	private static void sendLocalBroadcast(final @NonNull Intent intent) {
		final Context context = BelnovelMobile.getApplicationContext();
		if(context != null)
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
