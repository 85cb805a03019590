/*
 * Records a finished download in the cache file named by AUDIO_CACHE_FILENAME on a worker thread,
 * then saves that file. It prefers the map registered under that name, so the copy in memory and
 * the file stay in step; otherwise it reads the file. On SAVED the broadcast carries KEY, PATH and
 * the autoplay extras forward so the receiver can start playback. On ERROR it carries KEY only.
 */
package com.wellemex.amritmaan;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: records a finished download in the map of another cache file (the registered map,
 * else the one read from that file), saves that file and answers with SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it becomes foreground at once.
		startForeground(R.id.audio_cache_updater_notification,
				new NotificationCompat.Builder(this, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_sys_download).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.wellemex.amritmaan.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.wellemex.amritmaan.extra.KEY");
		String path = intent.getStringExtra("com.wellemex.amritmaan.extra.PATH");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				map = new AudioCacheMap(null);
				// A missing file is not an error: the record goes into an empty map and the save
				// creates the file. Any other read failure reaches the outer catch and gives
				// ERROR.
				try {
					InputStream in = openFileInput(filename);
					try {
						map.read(in);
					} finally {
						in.close();
					}
				} catch (FileNotFoundException e) {
				}
			}
			// Only the file's name is kept, and getPath rebuilds the full path from the cache
			// directory, so PATH has to lie in that directory to be found again.
			map.setFileName(key, new File(path).getName());
			map.setCached(key, true);
			// On a registered map whose statusListener is set, this change is also reported to
			// that listener.
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			OutputStream out = openFileOutput(filename, MODE_PRIVATE);
			try {
				map.write(out);
			} finally {
				out.close();
			}
			result = "SAVED";
		} catch (IOException e) {
		}
		Intent i = new Intent("com.wellemex.amritmaan.AudioCacheUpdater.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.wellemex.amritmaan.extra.KEY", key);
		if (result.equals("SAVED")) {
			i.putExtra("com.wellemex.amritmaan.extra.PATH", path);
			i.putExtra("com.wellemex.amritmaan.extra.AUTOPLAY",
					intent.getBooleanExtra("com.wellemex.amritmaan.extra.AUTOPLAY", false));
			PendingIntent pi = intent.getParcelableExtra("com.wellemex.amritmaan.extra.AUTOPLAY_INTENT");
			i.putExtra("com.wellemex.amritmaan.extra.AUTOPLAY_INTENT", pi);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
