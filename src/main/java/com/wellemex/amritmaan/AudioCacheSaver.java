/*
 * Saves a registered cache map to app-private storage on a worker thread. It then reports the
 * result as a local broadcast whose action ends in SAVED or ERROR, with FILENAME carried back so
 * the receiver knows which file it was.
 */
package com.wellemex.amritmaan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that private file and answers with SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it becomes foreground at once.
		startForeground(R.id.audio_cache_saver_notification,
				new NotificationCompat.Builder(this, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_sys_download).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.wellemex.amritmaan.extra.FILENAME");
		// With no map registered under this name nothing is written, any existing file stays as it
		// was, and ERROR is sent.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				// MODE_PRIVATE replaces the file's contents rather than appending, so the file
				// holds exactly the map's current records.
				OutputStream out = openFileOutput(filename, MODE_PRIVATE);
				try {
					map.write(out);
				} finally {
					out.close();
				}
				result = "SAVED";
			} catch (IOException e) {
			}
		}
		Intent i = new Intent("com.wellemex.amritmaan.AudioCacheSaver.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.wellemex.amritmaan.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
