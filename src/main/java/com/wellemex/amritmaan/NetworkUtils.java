/*
 * Answers connectivity and storage questions through static methods, using the application context
 * stored by init; until init runs, isAvailable and isAutoDownload return false.
 */
package com.wellemex.amritmaan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

public class NetworkUtils {

	/**
	 * Volatile so a context stored by init on one thread is seen by checks made on others.
	 */
	private static volatile Context context;

	public static void init(Context c) {
		// Keeping the application context lets this static field outlive any activity passed in.
		context = c.getApplicationContext();
	}

	public static boolean isAvailable() {
		ConnectivityManager manager = getConnectivityManager();
		if (manager == null)
			return false;
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Cached files are usable while external storage is mounted.
	 */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Queued downloads may resume on a connected network that is not metered.
	 */
	public static boolean isAutoDownload() {
		ConnectivityManager manager = getConnectivityManager();
		// A disconnected network gives false before the metered check is reached.
		return manager != null && isAvailable() && !manager.isActiveNetworkMetered();
	}

	private static ConnectivityManager getConnectivityManager() {
		Context c = context;
		if (c == null)
			return null;
		return (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
