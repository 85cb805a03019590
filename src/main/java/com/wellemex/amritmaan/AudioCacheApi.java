/*
 * Declares what a bound audio cache offers to players and screens: lookups by track key, downloads
 * and their cancellation, deletion, pinning, progress and state updates, and switching to another
 * cache file, with StatusListener receiving each key's status changes.
 */
package com.wellemex.amritmaan;

import android.app.PendingIntent;

public interface AudioCacheApi {

	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}

	boolean hasItem(String key);

	CacheItem getCacheItem(String key);

	boolean isCached(String key);

	String getCachePath(String key);

	boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent);

	boolean deleteCached(String key);

	boolean enqueueDownload(String uri);

	void cancelDownload(String uri);

	void setItemState(String key, CacheItem.Status state);

	void setPinned(String key, boolean pinned);

	void updateProgress(String key, int progress);

	void switchFile(String filename);
}
