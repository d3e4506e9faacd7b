package com.Dorvofen.Allaithpro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioApplication gives it the application
 * context at process start.
 */
public final class ConnectivityChecker {
	private static Context context;

	static void init(Context appContext)
	{
		context = appContext;
	}

	public static boolean isAvailable()
	{
		// Throws NullPointerException if init has not yet run, since context is still null.
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// Having no active network, or one that is not connected, counts as unavailable.
		return network != null && network.isConnected();
	}
}
