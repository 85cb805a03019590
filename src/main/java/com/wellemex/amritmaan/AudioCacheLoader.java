/*
 * Loads a saved cache map on a worker thread and reports how it went as a local broadcast whose
 * action ends in the result word. FILENAME and MERGE_AND_DELETE are passed back so the receiver
 * can tell which load finished and how to go on.
 */
package com.wellemex.amritmaan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private file FILENAME into a new map, registers it under that name and answers with
 * LOADED, FILE_NOT_FOUND or ERROR. The file is never deleted here.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.wellemex.amritmaan.extra.FILENAME");
		// MERGE_AND_DELETE is not acted on here; it only travels back in the broadcast.
		boolean merge_and_delete = intent.getBooleanExtra("com.wellemex.amritmaan.extra.MERGE_AND_DELETE", false);
		String result;
		try {
			// The map is registered only after the whole read succeeds, so a missing or unreadable
			// file registers nothing.
			AudioCacheMap map = new AudioCacheMap(null);
			InputStream in = openFileInput(filename);
			try {
				map.read(in);
			} finally {
				in.close();
			}
			AudioCacheService.putCacheMap(filename, map);
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent i = new Intent("com.wellemex.amritmaan.AudioCacheLoader.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.wellemex.amritmaan.extra.FILENAME", filename);
		i.putExtra("com.wellemex.amritmaan.extra.MERGE_AND_DELETE", merge_and_delete);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
