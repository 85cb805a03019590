/*
 * Keeps one download record per track uri (file name, cached flag, status and progress) and saves
 * or restores the whole set through a stream. Reads hand out copies, and every write goes through
 * obtain, which creates a record for an unknown key, so no caller ever holds a live CacheItem. A
 * status change reaches statusListener after the lock is released.
 */
package com.wellemex.amritmaan;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One CacheItem per track uri; every method locks the map, and listeners are called outside the
 * lock.
 */
public class AudioCacheMap {

	public interface DeleteResultListener {
		void onDeleteResult(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public volatile AudioCacheApi.StatusListener statusListener;
	public volatile DeleteResultListener deleteResultListener;

	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteResultListener listener) {
		deleteResultListener = listener;
	}

	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// An unknown key gives CacheItem.empty() and adds no record.
		if (item == null)
			return CacheItem.empty();
		return copy(item);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		// An empty file name means no file has been assigned yet, so the result is "" rather than
		// the bare directory.
		if (item == null || item.fileName.length() == 0)
			return "";
		return getDirectory() + "/" + item.fileName;
	}

	public synchronized CacheItem.Status getStatus(String key) {
		CacheItem item = items.get(key);
		if (item == null)
			return CacheItem.Status.NONE;
		return item.status;
	}

	public void setStatus(String key, CacheItem.Status status) {
		boolean changed;
		synchronized (this) {
			// Setting a status on an unknown key adds a record, and only an actual change is
			// reported.
			CacheItem item = obtain(key);
			changed = item.status != status;
			item.status = status;
		}
		// The volatile field is read once, so the null check and the call see the same listener
		// even if it is reassigned meanwhile.
		AudioCacheApi.StatusListener listener = statusListener;
		if (changed && listener != null)
			listener.onStatusChanged(key, status);
	}

	public synchronized void setCached(String key, boolean cached) {
		obtain(key).cached = cached;
	}

	public synchronized void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	public synchronized void setFileName(String key, String fileName) {
		obtain(key).fileName = fileName;
	}

	public String getDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Android/data/com.wellemex.amritmaan/files/audio_cache";
	}

	/**
	 * A random name that keeps the extension of the uri's last path segment.
	 */
	public String createFileName(String uri) {
		// Example: for ".../music/song.mp3" the last segment is "song.mp3", which gives ".mp3" and
		// a name such as a random UUID followed by ".mp3". A segment with no dot, or whose only
		// dot comes first, gets no extension.
		String name = Uri.parse(uri).getLastPathSegment();
		String extension = "";
		if (name != null && name.lastIndexOf('.') > 0)
			extension = name.substring(name.lastIndexOf('.'));
		return UUID.randomUUID().toString() + extension;
	}

	/**
	 * Entries of current replace those of this map with the same key.
	 */
	public void merge(AudioCacheMap current) {
		// Entries are copied under current's lock and then added under this map's lock, so the two
		// locks are never held at once and the maps share no CacheItem objects.
		Map<String, CacheItem> entries = new HashMap<>();
		synchronized (current) {
			for (Map.Entry<String, CacheItem> entry : current.items.entrySet())
				entries.put(entry.getKey(), copy(entry.getValue()));
		}
		synchronized (this) {
			items.putAll(entries);
		}
	}

	public void write(OutputStream out) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		synchronized (this) {
			// Record format: an int count, then for each entry the key, file name, cached flag,
			// status name and progress. read must take them in the same order, and writeUTF
			// rejects strings above 65535 encoded bytes.
			data.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				data.writeUTF(entry.getKey());
				data.writeUTF(item.fileName);
				data.writeBoolean(item.cached);
				data.writeUTF(item.status.name());
				data.writeInt(item.progress);
			}
		}
		data.flush();
	}

	public void read(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		Map<String, CacheItem> entries = new HashMap<>();
		// Entries are gathered first and added only after the whole stream parses, so an
		// IOException part way leaves this map unchanged. Keys in the stream replace existing
		// ones, and other keys are kept.
		int count = data.readInt();
		for (int n = 0; n < count; n++) {
			String key = data.readUTF();
			CacheItem item = new CacheItem();
			item.fileName = data.readUTF();
			item.cached = data.readBoolean();
			// An unknown status name makes valueOf throw IllegalArgumentException, which is not an
			// IOException.
			item.status = CacheItem.Status.valueOf(data.readUTF());
			item.progress = data.readInt();
			entries.put(key, item);
		}
		synchronized (this) {
			items.putAll(entries);
		}
	}

	/**
	 * Callers hold the lock; a new key gets a default record that stays in the map.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private CacheItem copy(CacheItem item) {
		CacheItem copy = new CacheItem();
		copy.cached = item.cached;
		copy.fileName = item.fileName;
		// The full path is not stored; each copy builds it from the current cache directory.
		copy.path = item.fileName.length() > 0 ? getDirectory() + "/" + item.fileName : "";
		copy.status = item.status;
		copy.progress = item.progress;
		return copy;
	}
}
