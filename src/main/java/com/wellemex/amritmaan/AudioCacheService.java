/*
 * Keeps an in-memory map of cached audio items for one named cache file at a time, and hands
 * downloads, saves, loads and deletions to separate services. Every outcome is reported as a local
 * broadcast. Callers use the AudioCacheApi methods or start commands. Download requests go to
 * FileDownloader, whose broadcasts come back to the inner receivers; these update item status, the
 * foreground notification and a counter of active downloads. Saves and loads pass only a filename
 * in the intent, while the map itself sits in a static registry keyed by filename. When the
 * download counter drops to zero, the map is saved if a change is newer than the last completed
 * save.
 */
package com.wellemex.amritmaan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Static registry of maps by cache filename, shared by every instance of the class.
	 * putCacheMap creates it lazily, so it stays null until the first non-empty name is stored.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Name of the cache file the current map belongs to. Empty means the map has no file yet, and
	 * switchFile then merges that unnamed map into the next file it switches to.
	 */
	private String currentFilename = "";
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * The map every API call acts on. switchCacheFile and merge-and-delete loads replace it, and
	 * onDestroy sets it to null, which is why the accessors check it.
	 */
	AudioCacheMap cacheMap;

	/**
	 * A load to start once the running save finishes. The saver receiver starts it on SAVED,
	 * CANCELLED or ERROR and then clears it.
	 */
	private String pendingLoadFilename = "";

	/**
	 * Attached to each map that becomes current, so a finished or failed deletion inside the map
	 * turns into a DELETED or ERROR broadcast.
	 */
	private AudioCacheMap.DeleteResultListener deleteListener =
			new AudioCacheMap.DeleteResultListener() {
				@Override
				public void onDeleteResult(String filename, String path, boolean success) {
					if (success) {
						broadcastDeleted(filename, path);
					} else {
						broadcastFileError(filename,
								getString(R.string.unable_to_delete_file, path));
					}
				}
			};


	/**
	 * Stores map under filename, or removes the entry when map is null. Null or empty names are
	 * ignored.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null) {
				if (map != null)
					cacheMaps.put(filename, map);
				else
					cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name, before any map was stored, or when nothing is registered
	 * under the name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null)
			return cacheMaps.get(filename);
		return null;
	}

	/**
	 * Name of the save in progress, empty when none runs. Saver broadcasts for other names are
	 * ignored, and startSaver refuses a second save of the same name.
	 */
	private String savingFilename;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the load in progress. It is matched against loader broadcasts and lets startLoader
	 * skip duplicate requests.
	 */
	private String loadingFilename;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Number of download requests counted by download() and not yet settled. The foreground
	 * notification stays up while it is above zero.
	 */
	private int activeDownloads;
	/**
	 * URIs this instance handed to the downloader and still waits for. The set becomes null rather
	 * than empty once the last one is removed.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Stamped when an item status changes or a merge-and-delete load completes. hasUnsavedChanges
	 * compares it with lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Start time of the last save that reported SAVED. It is zero until then, so an instance with
	 * no changes has nothing to save.
	 */
	private long lastSaveTime;
	/** When the save in progress began; changes after it are not in that save. */
	private long saveStartTime;
	LocalBroadcastManager broadcastManager;

	private AudioCacheApi.StatusListener listener;

	/**
	 * Installed as the statusListener of each current map. It stamps the change time, broadcasts
	 * STATUS_CHANGE with the status name and file, then forwards the change to listener if one is
	 * set.
	 */
	private AudioCacheApi.StatusListener statusChangeListener =
			new AudioCacheApi.StatusListener() {
		@Override
		public void onStatusChanged(String filename, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();

				Intent i = new Intent();
				i.setAction("com.wellemex.amritmaan.AudioCache.broadcast.STATUS_CHANGE");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.wellemex.amritmaan.extra.STATUS", status.name());
				i.putExtra("com.wellemex.amritmaan.extra.FILE", filename);
				broadcastManager.sendBroadcast(i);
				if (listener != null)
					listener.onStatusChanged(filename, status);
			}
		};

	/**
	 * Handles the downloader's broadcasts. An event is for this file when its AUDIO_CACHE_FILENAME
	 * equals currentFilename; events for another cache file are still applied when the current map
	 * holds the same key. The terminal events DOWNLOADED, CANCELLED and ERROR lower
	 * activeDownloads for this file's downloads and for pending URIs. At zero, the map is saved if
	 * changed and the foreground notification is removed.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFilename = intent.getStringExtra("com.wellemex.amritmaan.extra.AUDIO_CACHE_FILENAME");
			boolean is_current = cacheFilename != null && cacheFilename.equals(currentFilename);

			if ("com.wellemex.amritmaan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.wellemex.amritmaan.extra.FROM_URI");
				// A key from another cache file is acted on only if the current map already has
				// it.
				if (key == null || key.length() == 0 || (!is_current && !cacheMap.hasItem(key)))
					return;

				String path = intent.getStringExtra("com.wellemex.amritmaan.extra.TO_PATH");

				cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
				// Recording the URI makes the later terminal event count as local, even when that
				// event arrives tagged with another cache file.
				addPendingDownload(key);
				Intent i = new Intent();
				i.setAction("com.wellemex.amritmaan.AudioCache.broadcast.DOWNLOADING");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.wellemex.amritmaan.extra.FROM_URI", key);
				i.putExtra("com.wellemex.amritmaan.extra.TO_PATH", path);
				broadcastManager.sendBroadcast(i);
			}


			if ("com.wellemex.amritmaan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.wellemex.amritmaan.extra.FROM_URI");
				if (key == null || key.length() == 0)
					return;
				if (is_current || cacheMap.hasItem(key)) {
					String path = intent.getStringExtra("com.wellemex.amritmaan.extra.TO_PATH");

					cacheMap.setCached(key, true);
					cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

					// An autoplay request carries a PendingIntent that is fired once the file is
					// on disk. A cancelled PendingIntent is ignored.
					boolean is_autoplay = intent.getBooleanExtra("com.wellemex.amritmaan.extra.AUTOPLAY", false);
					if (is_autoplay) {
						PendingIntent pi = intent.getParcelableExtra("com.wellemex.amritmaan.extra.AUTOPLAY_INTENT");
						if (pi != null)
							try {
								pi.send();
							} catch (PendingIntent.CanceledException e) {}
					}

					// Must be read before the key leaves pendingDownloads below; otherwise a
					// download tagged with another cache file would never lower the counter.
					boolean local = is_current || isPendingDownload(key);

					// The set is reset to null when it becomes empty, which isPendingDownload
					// handles through its null check.
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					broadcastDownloaded(key, path);
					if (local) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// The download belongs to another cache file: let the updater record it there.
				if (!is_current) {
					String path = intent.getStringExtra("com.wellemex.amritmaan.extra.TO_PATH");
					if (cacheFilename != null && cacheFilename.length() > 0 &&
							path != null && path.length() > 0) {
						// AudioCacheUpdater gets all the original extras plus the cache filename,
						// key and path. It reports back through the broadcasts that
						// AudioCacheUpdaterReceiver handles.
						Intent i = new Intent("com.wellemex.amritmaan.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null)
							i.putExtras(intent.getExtras());
						i.putExtra("com.wellemex.amritmaan.extra.AUDIO_CACHE_FILENAME", cacheFilename);
						i.putExtra("com.wellemex.amritmaan.extra.KEY", key);
						i.putExtra("com.wellemex.amritmaan.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, i);
					}
				}
				// Returning here keeps the DOWNLOADED action from being compared against the
				// actions below.
				return;
			}

			if ("com.wellemex.amritmaan.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.wellemex.amritmaan.extra.FROM_URI");
				if (key == null || key.length() == 0 || (!is_current && !cacheMap.hasItem(key)))
					return;
				long bytes_done = intent.getLongExtra("com.wellemex.amritmaan.extra.PROGRESS_BYTES", 0);
				long total_bytes = intent.getLongExtra("com.wellemex.amritmaan.extra.TOTAL_BYTES", 0);

				String filename = "";
				String path = intent.getStringExtra("com.wellemex.amritmaan.extra.TO_PATH");
				if (path != null) {
					// Only the last path segment is shown: "/a/b/song.mp3" becomes "song.mp3".
					// Backslashes are tried only when there is no slash, and a path with neither
					// is shown whole.
					filename = path;
					int slash = path.lastIndexOf('/');
					if (slash < 0) slash = path.lastIndexOf('\\');
					if (slash >= 0)
						filename = path.substring(slash + 1);
				}
				// The shared builder is changed in place and reposted under the notification id
				// that startForeground uses, so progress replaces the existing notification.
				NotificationCompat.Builder builder = getNotificationBuilder();
				builder.setContentText(filename)
						.setProgress((int) total_bytes, (int) bytes_done, false);
				Notification notification = builder.build();
				notificationManager.notify(R.id.audio_download_notification, notification);

			}

			if ("com.wellemex.amritmaan.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.wellemex.amritmaan.extra.FROM_URI");
				if (key == null || key.length() == 0 || (!is_current && !cacheMap.hasItem(key)))
					return;

				// Unlike DOWNLOADED, a cancel leaves the cached flag untouched and sends no
				// AudioCache broadcast beyond the status change.
				cacheMap.setStatus(key, CacheItem.Status.CANCELLED);

				boolean local = is_current || isPendingDownload(key);

				if (local) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}

			if ("com.wellemex.amritmaan.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.wellemex.amritmaan.extra.FROM_URI");
				if (key == null || key.length() == 0 || (!is_current && !cacheMap.hasItem(key)))
					return;

				cacheMap.setStatus(key, CacheItem.Status.ERROR);

				String error_message = intent.getStringExtra("com.wellemex.amritmaan.extra.ERROR_MESSAGE");
				// Without a message, the generic error with an empty FILE extra is sent. Otherwise
				// the message is passed on without a FILE extra.
				if (error_message == null || error_message.length() == 0)
					broadcastError();
				else {
					Intent i = new Intent();
					i.setAction("com.wellemex.amritmaan.AudioCache.broadcast.ERROR");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.wellemex.amritmaan.extra.ERROR_MESSAGE", error_message);
					broadcastManager.sendBroadcast(i);
				}

				boolean local = is_current || isPendingDownload(key);

				if (local) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Starts a save of the current map only when a status change is newer than the last completed
	 * save. startSaver ignores an empty currentFilename.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			System.currentTimeMillis();
			startSaver(currentFilename, cacheMap);
		}
	}

	/**
	 * Records in private preferences that a cache file is gone, so isNotFound later makes
	 * mergeAndDelete skip it. Empty names are ignored.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor edit = pref.edit();
				if (edit != null) {
					edit.putBoolean("notfound_" + filename, true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * Follows the save that startSaver begins. Only broadcasts whose FILENAME matches
	 * savingFilename are handled. Each outcome clears savingFilename, so that name may be saved
	 * again, then launches any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.wellemex.amritmaan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.wellemex.amritmaan.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// A save started at 1000, a status change at 1500 and SAVED arriving at 2000
					// set lastSaveTime to 1000. Since 1500 > 1000, the change still counts as
					// unsaved and the next saveIfChanged writes it.
					lastSaveTime = saveStartTime;

					Intent i = new Intent();
					i.setAction("com.wellemex.amritmaan.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.wellemex.amritmaan.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);
					savingFilename = "";

					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}

			else if ("com.wellemex.amritmaan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.wellemex.amritmaan.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";

					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}

			else if ("com.wellemex.amritmaan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.wellemex.amritmaan.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";

					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Follows loads. A plain LOADED for the current file adopts the map registered for it. A
	 * LOADED with MERGE_AND_DELETE folds the current map into the loaded one and makes the result
	 * current under currentFilename, then deletes and forgets the loaded file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.wellemex.amritmaan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.wellemex.amritmaan.extra.FILENAME");
				if (filename == null || filename.length() == 0)
					return;
				boolean merge_and_delete = intent.getBooleanExtra("com.wellemex.amritmaan.extra.MERGE_AND_DELETE", false);
				if (merge_and_delete) {
					AudioCacheMap map = getCacheMap(filename);
					// Skipped when the file is the current one or no map is registered for it.
					if (filename.length() > 0 && !filename.equals(currentFilename) && map != null) {
						map.deleteResultListener = deleteListener;
						map.statusListener = statusChangeListener;
						// merge is called on the loaded map with the in-memory map as argument.
						// Nothing is merged when both are the same object.
						if (map != cacheMap && cacheMap != null)
							map.merge(cacheMap);
						cacheMap = map;
						// The merged map is registered under the current name; the old name's
						// entry is removed further down.
						putCacheMap(currentFilename, cacheMap);

						// getFileStreamPath resolves the name inside the app's private files
						// directory. The deletion runs in a FileDeleteTask, and its result is not
						// used.
						File f = getFileStreamPath(filename);
						String path = f.getAbsolutePath();
						if (f.exists()) {
							FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onResult(boolean success) {
								}
							});
							deleteTask.execute(path);
						}

						// Marked not found, so a later mergeAndDelete of the same name does not
						// start another load.
						markNotFound(AudioCacheService.this, filename);
						if (cacheMaps != null) cacheMaps.remove(filename);

						// Stamping a change makes the next saveIfChanged write the merged map.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
					return;
				}


				// A LOADED for a name that is no longer current is ignored and leaves
				// loadingFilename set.
				if (filename.equals(currentFilename)) {
					// With delete_current true, switchCacheFile merges the map held until now into
					// the map registered for this name, if one exists and differs.
					switchCacheFile(filename, true);

					if (filename.equals(pendingLoadFilename))
						pendingLoadFilename = "";

					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					loadingFilename = "";
				}
			}

			else if ("com.wellemex.amritmaan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.wellemex.amritmaan.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}

			else if ("com.wellemex.amritmaan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.wellemex.amritmaan.extra.FILENAME");
				boolean merge_and_delete = intent.getBooleanExtra("com.wellemex.amritmaan.extra.MERGE_AND_DELETE", false);
				// A missing file during merge-and-delete is only remembered; no error is broadcast
				// for it.
				if (merge_and_delete)
					markNotFound(AudioCacheService.this, filename);
				else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}

			else if ("com.wellemex.amritmaan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.wellemex.amritmaan.extra.FILENAME");
				boolean merge_and_delete = intent.getBooleanExtra("com.wellemex.amritmaan.extra.MERGE_AND_DELETE", false);
				if (! merge_and_delete &&
						filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}


	/**
	 * Follows AudioCacheUpdater, which records downloads tagged with another cache file. Its SAVED
	 * broadcast always reports DOWNLOADED and fires any autoplay intent. SAVED, CANCELLED and
	 * ERROR settle the download count only for URIs still in pendingDownloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public AudioCacheUpdaterReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.wellemex.amritmaan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.wellemex.amritmaan.extra.KEY");
				if (key == null || key.length() == 0)
					return;
				String path = intent.getStringExtra("com.wellemex.amritmaan.extra.PATH");

				boolean is_autoplay = intent.getBooleanExtra("com.wellemex.amritmaan.extra.AUTOPLAY", false);
				if (is_autoplay) {
					PendingIntent pi = intent.getParcelableExtra("com.wellemex.amritmaan.extra.AUTOPLAY_INTENT");
					if (pi != null)
						try {
							pi.send();
						} catch (PendingIntent.CanceledException e) {}
				}
				if (isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					broadcastDownloaded(key, path);
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}

				else {
					broadcastDownloaded(key, path);
				}
			}

			else if ("com.wellemex.amritmaan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.wellemex.amritmaan.extra.KEY");
				if (key == null || key.length() == 0)
					return;

				if (isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}

			else if ("com.wellemex.amritmaan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.wellemex.amritmaan.extra.KEY");
				if (key == null || key.length() == 0)
					return;

				if (isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Starts with an unnamed empty map, so API calls work before any file is chosen. onCreate
	 * attaches its status listener.
	 */
	public AudioCacheService() {
		cacheMap = new AudioCacheMap(deleteListener);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, rather than onBind, when clients bind
		// again.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The broadcast manager must exist before any receiver is registered below and before any
		// broadcast helper runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkUtils.init(this);

		notificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);

		// From Android O, notifications need a channel. This one is low importance, silent, hidden
		// on the lock screen and shows no badge. Its id matches the one used in
		// getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A null or EMPTY map is replaced by a fresh one, so status updates have a map to land in.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(deleteListener);
		cacheMap.statusListener = statusChangeListener;
		// Each receiver is registered at most once, guarded by its field being null. onDestroy
		// unregisters it and resets the field.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.wellemex.amritmaan.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.wellemex.amritmaan.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.wellemex.amritmaan.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.wellemex.amritmaan.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.wellemex.amritmaan.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.wellemex.amritmaan.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.wellemex.amritmaan.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.wellemex.amritmaan.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.wellemex.amritmaan.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.wellemex.amritmaan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.wellemex.amritmaan.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.wellemex.amritmaan.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.wellemex.amritmaan.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.wellemex.amritmaan.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.wellemex.amritmaan.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {

		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// A final save of changed data is started before the map reference is dropped.
		saveIfChanged();

		// Listeners are detached because the map may live on in the static registry after this
		// instance is gone.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteResultListener = null;
		}
		cacheMap = null;


		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each action reads its own extras. START and SET_ITEM do nothing beyond starting the
		// service.
		String action = intent.getAction();
		if (action.equals("com.wellemex.amritmaan.AudioCache.action.START")) {
		}

		else if (action.equals("com.wellemex.amritmaan.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.wellemex.amritmaan.extra.FILENAME");
			// Without a FILENAME extra, the current file is used. If both are empty, startSaver
			// receives an empty name and does nothing.
			if ((filename == null || filename.length() == 0)) {
				if (currentFilename != null && currentFilename.length() > 0)
					filename = currentFilename;
			}
			boolean only_if_changed = intent.getBooleanExtra("com.wellemex.amritmaan.extra.ONLY_IF_CHANGED", false);
			// ONLY_IF_CHANGED makes the request a no-op when no status changed since the last
			// completed save.
			if (! only_if_changed || hasUnsavedChanges())
				saveCache(filename);
		}

		else if (action.equals("com.wellemex.amritmaan.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.wellemex.amritmaan.extra.FILENAME");
			if ((filename == null || filename.length() == 0)) {
				if (currentFilename != null && currentFilename.length() > 0)
					filename = currentFilename;
			}
			startLoader(filename);
		}

		else if (action.equals("com.wellemex.amritmaan.AudioCache.action.SET_ITEM")) {

		}

		else if (action.equals("com.wellemex.amritmaan.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.wellemex.amritmaan.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.wellemex.amritmaan.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.wellemex.amritmaan.extra.AUTOPLAY", false);
			PendingIntent pi = intent.getParcelableExtra("com.wellemex.amritmaan.extra.AUTOPLAY_INTENT");
			download(uri, overwrite, autoplay, pi);
		}

		else if (action.equals("com.wellemex.amritmaan.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.wellemex.amritmaan.extra.FROM_URI");
			deleteCached(uri);
		}

		// With START_NOT_STICKY, the system does not restart the service after killing it unless
		// new start requests arrive.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public final boolean hasItem(String key) {
		if (cacheMap != null)
			return cacheMap.hasItem(key);
		else
			return false;
	}

	/**
	 * Without a map, CacheItem.empty() is returned rather than null.
	 */
	@Override
	public final CacheItem getCacheItem(String key) {
		if (cacheMap != null)
			return cacheMap.getItem(key);
		else
			return CacheItem.empty();
	}

	@Override
	public final boolean isCached(String key) {
		if (cacheMap != null)
			return cacheMap.isCached(key);
		else
			return false;
	}

	@Override
	public final String getCachePath(String key) {
		if (cacheMap != null)
			return cacheMap.getPath(key);
		else
			return "";
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file present (unless
	 * overwrite is set), or handed to FileDownloader. Returns false when there is no map, the URI
	 * is empty or the network is unavailable. The counter is raised and the service put in the
	 * foreground before those checks, so each early exit lowers it again.
	 */
	@Override
	public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent) {

		// A repeated request for a pending URI returns before counting, so activeDownloads rises
		// once per pending URI.
		if (isPendingDownload(uri))
			return true;

		NotificationCompat.Builder builder = getNotificationBuilder();
		Notification notification = builder.setContentText("")
				.build();
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);

		if ((cacheMap != null && uri != null && uri.length() > 0)) {

			if (!overwrite && cacheMap.isCached(uri)) {
				String path = cacheMap.getPath(uri);
				// The cached flag alone is not enough: the file must still exist, otherwise it is
				// downloaded again.
				if (new File(path).exists()) {
					cacheMap.setStatus(uri, CacheItem.Status.READY);

					Intent i = new Intent();
					i.setAction("com.wellemex.amritmaan.AudioCache.broadcast.ALREADY_IN_CACHE");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.wellemex.amritmaan.extra.FROM_URI", uri);
					i.putExtra("com.wellemex.amritmaan.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(i);
					if (--activeDownloads == 0) stopForeground(true);
					return true;
				}
			}

			if (NetworkUtils.isAvailable()) {
				// The file name is created and stored in the map before the intent is built, so
				// TO_PATH comes from getPath of the new entry.
				cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
				File f = new File(cacheMap.getDirectory());
				f.mkdirs();
				String download_path = cacheMap.createFileName(uri);
				cacheMap.setFileName(uri, download_path);
				Intent i = new Intent(this, FileDownloader.class);
				i.putExtra("com.wellemex.amritmaan.extra.FROM_URI", uri);
				i.putExtra("com.wellemex.amritmaan.extra.TO_PATH", cacheMap.getPath(uri));
				i.putExtra("com.wellemex.amritmaan.extra.ACCEPT_HEADER", "audio/*");
				i.putExtra("com.wellemex.amritmaan.extra.AUTOPLAY", autoplay);
				i.putExtra("com.wellemex.amritmaan.extra.AUDIO_CACHE_FILENAME", currentFilename);
				i.putExtra("com.wellemex.amritmaan.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplay_intent != null)
					i.putExtra("com.wellemex.amritmaan.extra.AUTOPLAY_INTENT", autoplay_intent);
				// The downloader always receives OVERWRITE false, whatever the caller passed, and
				// is told that an HTML response is unacceptable.
				i.putExtra("com.wellemex.amritmaan.extra.OVERWRITE", false);

				ArrayList<String> values = new ArrayList<>();
				values.add("text/html");
				i.putStringArrayListExtra(
						"com.wellemex.amritmaan.extra.UNACCEPTABLE_MIME_TYPES", values);

				startService(i);
				// Marking the URI pending lets its later terminal broadcast count as local and
				// makes a repeated request return early.
				addPendingDownload(uri);
				return true;
			}
		}
		if (--activeDownloads == 0) stopForeground(true);
		return false;
	}

	/**
	 * Returns true whenever the key is cached, even when the path is empty and nothing is deleted,
	 * and false for unknown or uncached keys. An existing file is deleted in a FileDeleteTask and
	 * the outcome is broadcast later. A missing file is just marked uncached at once, with no
	 * broadcast.
	 */
	@Override
	public final boolean deleteCached(final String key) {
		if (this.cacheMap != null && key != null && key.length() > 0 && this.cacheMap.isCached(key)) {
			final String path = this.cacheMap.getPath(key);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onResult(boolean success) {
							if (success) {
								cacheMap.setCached(key, false);
								cacheMap.setStatus(key, CacheItem.Status.READY);

								broadcastDeleted(key, path);
							} else {
								broadcastFileError(key, getString(
										R.string.unable_to_delete_file, path));
							}
						}
					});
					deleteTask.execute(path);
					return true;
				}
				this.cacheMap.setCached(key, false);
				this.cacheMap.setStatus(key, CacheItem.Status.READY);
			}
			return true;
		}
		return false;
	}

	@Override
	public final boolean enqueueDownload(String uri) {
		return download(uri, false, false, null);
	}

	/**
	 * Only queued or running downloads are cancelled. The outcome arrives later as the
	 * downloader's CANCELLED broadcast, which settles the counter.
	 */
	@Override
	public final void cancelDownload(String uri) {
		if (cacheMap != null && uri != null && uri.length() > 0) {
			CacheItem.Status status = cacheMap.getStatus(uri);
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				Intent i = new Intent("com.wellemex.amritmaan.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				i.putExtra("com.wellemex.amritmaan.extra.FROM_URI", uri);
				i.putExtra("com.wellemex.amritmaan.extra.TIMESTAMP", System.currentTimeMillis());
				i.putExtra("com.wellemex.amritmaan.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(i);
			}
		}
	}

	/**
	 * Generic error with an empty FILE extra, used when no message is known.
	 */
	final void broadcastError() {
		Intent i = new Intent();
		i.setAction("com.wellemex.amritmaan.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.wellemex.amritmaan.extra.FILE", "");
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastDownloaded(String uri, String path) {
		Intent i = new Intent();
		i.setAction("com.wellemex.amritmaan.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.wellemex.amritmaan.extra.FROM_URI", uri);
		i.putExtra("com.wellemex.amritmaan.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastDeleted(String uri, String path) {
		Intent i = new Intent();
		i.setAction("com.wellemex.amritmaan.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.wellemex.amritmaan.extra.FROM_URI", uri);
		i.putExtra("com.wellemex.amritmaan.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Shares the ERROR action with broadcastError but carries a message and the file or key
	 * concerned.
	 */
	final void broadcastFileError(String file, String error_message) {
		Intent i = new Intent();
		i.setAction("com.wellemex.amritmaan.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.wellemex.amritmaan.extra.ERROR_MESSAGE", error_message);
		i.putExtra("com.wellemex.amritmaan.extra.FILE", file);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastLoaded(String filename) {
		Intent i = new Intent();
		i.setAction("com.wellemex.amritmaan.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.wellemex.amritmaan.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastCancelled(String filename) {
		Intent i = new Intent();
		i.setAction("com.wellemex.amritmaan.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.wellemex.amritmaan.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public final void setItemState(String key, CacheItem.Status state) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, state);
		}
	}

	@Override
	public final void setPinned(String key, boolean pinned) {
		if (cacheMap != null) {
			cacheMap.setCached(key, pinned);
		}
	}

	@Override
	public final void updateProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}


	/**
	 * Switching to the current name does nothing. With no current name yet, the unnamed map is
	 * merged into any registered map for the new name. Otherwise the old map is registered and
	 * saved under its own name before the switch, so switching back finds it in the registry. A
	 * null name throws.
	 */
	@Override
	public final void switchFile(String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFilename)) {
						return;
				}
				else if (currentFilename == null || currentFilename.length() <= 0) {
					switchCacheFile(filename, true);
					return;
				}

				else {
					putCacheMap(currentFilename, cacheMap);
					saveCache(currentFilename);
				}
			}
			// Also reached when cacheMap is null, where there is no old map to keep.
			switchCacheFile(filename, false);
		}
	}

	final boolean isPendingDownload(String uri) {
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}

	private void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * Asks the loader to read another cache file and fold it into the current map. Names marked
	 * not found and the current name are skipped, and a null name throws.
	 */
	public final void mergeAndDelete(String filename) {
		if (filename.length() > 0) {
			if (!isNotFound(filename) && !filename.equals(currentFilename)) {
				Intent i = new Intent(this, AudioCacheLoader.class);
				i.putExtra("com.wellemex.amritmaan.extra.FILENAME", filename);
				i.putExtra("com.wellemex.amritmaan.extra.MERGE_AND_DELETE", true);
				startService(i);
			}
		}
	}

	/**
	 * Does nothing for an empty name, a missing map, or a save of the same name already running.
	 * The intent carries only the filename; the map goes into the static registry under that name
	 * first.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename == null || filename.length() == 0 || cacheMap == null)
			return;

		if (filename.equals(savingFilename))
			return;

		Intent i = new Intent(this, AudioCacheSaver.class);
		putCacheMap(filename, cacheMap);
		i.putExtra("com.wellemex.amritmaan.extra.FILENAME", filename);

		savingFilename = filename;
		saveStartTime = System.currentTimeMillis();
		// ContextCompat uses startForegroundService on Android O and later and startService on
		// earlier versions.
		ContextCompat.startForegroundService(this, i);
	}

	/**
	 * Skips empty names and a load already running for the same name. A started load also clears a
	 * matching pendingLoadFilename.
	 */
	final void startLoader(String filename) {
		if (filename == null || filename.length() == 0)
			return;

		if (filename.equals(loadingFilename))
			return;

		Intent i = new Intent(this, AudioCacheLoader.class);
		i.putExtra("com.wellemex.amritmaan.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(i);

		if (filename.equals(pendingLoadFilename))
			pendingLoadFilename = "";
	}

	/**
	 * Makes filename current. With no registered map, a fresh empty map is made current,
	 * registered and filled by a load; the previous map is not carried over in that branch, and
	 * the load's LOADED broadcast calls back here with delete_current true. With a registered map,
	 * that map is adopted with this instance's listeners, after the previous map is merged into it
	 * when delete_current is set. currentFilename changes only at the end.
	 */
	private void switchCacheFile(String filename, boolean delete_current) {


				AudioCacheMap map = getCacheMap(filename);
				if (map == null) {
					cacheMap = new AudioCacheMap(deleteListener);
					cacheMap.statusListener = statusChangeListener;
					putCacheMap(filename, cacheMap);
					startLoader(filename);
				}
				else {
					map.deleteResultListener = deleteListener;
					map.statusListener = statusChangeListener;
					if (delete_current && cacheMap != null && map != cacheMap)
						map.merge(cacheMap);
					cacheMap = map;
				}
		currentFilename = filename;
	}


	/**
	 * True only when a status changed after the start of the last completed save. Both stamps
	 * start at zero, so a fresh instance reports false.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused, so each progress update edits the same builder. Ongoing and
	 * alert-once keep repeated progress posts silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		return notificationBuilder;
	}

	/**
	 * Reads the flag that markNotFound writes; a null name throws.
	 */
	private boolean isNotFound(String filename) {
		if (filename.length() > 0) {
			SharedPreferences pref = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (pref != null)
				return pref.getBoolean("notfound_" + filename, false);
		}
		return false;
	}


	/**
	 * ArraySet keeps duplicates out, so one terminal event removes the URI.
	 */
	private void addPendingDownload(String uri) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(uri);
	}

}
