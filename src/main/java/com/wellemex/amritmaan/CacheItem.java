/*
 * Mutable record of one cached audio file's status, download progress and path; empty() hands out
 * one shared instance, so its fields must stay unchanged.
 */
package com.wellemex.amritmaan;

public class CacheItem {

	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();

	public boolean cached;
	public String path = "";
	public Status status = Status.NONE;
	public String fileName = "";
	public int progress;

	public static CacheItem empty() {
		return EMPTY;
	}
}
