/*
 * Runs as a started service that saves remote files to local paths and reports back over
 * LocalBroadcastManager. onStartCommand runs on the main thread. It turns each non-cancel intent
 * into a Request, adds it to the shared requests list and queues it on a single-thread executor,
 * so downloads run one after another. A CANCEL intent only sets the cancelled flag of matching
 * requests. Each download is written to a .part file that is renamed onto the target once
 * complete. The requests list is guarded by its own lock, and the service stops itself whenever
 * that list is empty.
 */
package com.wellemex.amritmaan;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one request at a time on a worker thread and answers each request with exactly one of
 * DOWNLOADED, CANCELLED or ERROR. CANCEL marks the requests for its uri that were made before it.
 */
public class FileDownloader extends Service {

	/**
	 * Extras are read once when the intent arrives; cancelled is volatile because the main thread
	 * sets it while the worker thread polls it.
	 */
	private static class Request {
		final Intent intent;
		final String uri;
		final long timestamp;
		volatile boolean cancelled;

		Request(Intent intent) {
			this.intent = intent;
			uri = intent.getStringExtra("com.wellemex.amritmaan.extra.FROM_URI");
			// A request without a timestamp gets 0, so any cancel for its uri covers it.
			timestamp = intent.getLongExtra("com.wellemex.amritmaan.extra.TIMESTAMP", 0);
		}
	}

	private final List<Request> requests = new ArrayList<>();
	private ExecutorService executor;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		handler = new Handler(Looper.getMainLooper());
		executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public void onDestroy() {
		// shutdown refuses new work but lets downloads already queued run.
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ("com.wellemex.amritmaan.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String uri = intent.getStringExtra("com.wellemex.amritmaan.extra.FROM_URI");
			// With no timestamp the cancel defaults to Long.MAX_VALUE and marks every request for
			// the uri; a cancel stamped 90 marks a request stamped 90 but not one stamped 100.
			long timestamp = intent.getLongExtra("com.wellemex.amritmaan.extra.TIMESTAMP", Long.MAX_VALUE);
			synchronized (requests) {
				for (Request request : requests) {
					if (request.uri != null && request.uri.equals(uri) && request.timestamp <= timestamp)
						request.cancelled = true;
				}
			}
			stopIfIdle();
		}
		else {
			final Request request = new Request(intent);
			synchronized (requests) {
				// The request is listed before it is queued, so a cancel arriving while it waits
				// behind another download still finds it, and fetch then returns before
				// connecting.
				requests.add(request);
			}
			executor.execute(new Runnable() {
				@Override
				public void run() {
					download(request);
					synchronized (requests) {
						requests.remove(request);
					}
					// Posting to the main thread puts stopIfIdle in sequence with onStartCommand,
					// so a request added meanwhile is already listed and keeps the service
					// running.
					handler.post(new Runnable() {
						@Override
						public void run() {
							stopIfIdle();
						}
					});
				}
			});
		}
		return START_NOT_STICKY;
	}

	private void stopIfIdle() {
		synchronized (requests) {
			if (requests.isEmpty())
				stopSelf();
		}
	}

	private void download(Request request) {
		String path = request.intent.getStringExtra("com.wellemex.amritmaan.extra.TO_PATH");
		// Bytes go to a sibling .part file, so the target path never holds a partial download.
		File part = new File(path + ".part");
		try {
			if (fetch(request, path, part)) {
				Intent i = reply(request, "DOWNLOADED");
				i.putExtra("com.wellemex.amritmaan.extra.TO_PATH", path);
				i.putExtra("com.wellemex.amritmaan.extra.AUTOPLAY",
						request.intent.getBooleanExtra("com.wellemex.amritmaan.extra.AUTOPLAY", false));
				PendingIntent pi = request.intent.getParcelableExtra("com.wellemex.amritmaan.extra.AUTOPLAY_INTENT");
				i.putExtra("com.wellemex.amritmaan.extra.AUTOPLAY_INTENT", pi);
				broadcastManager.sendBroadcast(i);
			}
			else {
				part.delete();
				broadcastManager.sendBroadcast(reply(request, "CANCELLED"));
			}
		} catch (IOException e) {
			// Any failure, including an existing file without OVERWRITE or a non-200 status,
			// deletes the partial file and sends ERROR with the exception's message.
			part.delete();
			Intent i = reply(request, "ERROR");
			i.putExtra("com.wellemex.amritmaan.extra.ERROR_MESSAGE", e.getMessage());
			broadcastManager.sendBroadcast(i);
		}
	}

	/**
	 * Returns true once the file is complete at path, false when cancelled; a refused or failed
	 * download throws.
	 */
	private boolean fetch(Request request, String path, File part) throws IOException {
		if (request.cancelled)
			return false;
		File file = new File(path);
		if (file.exists() && !request.intent.getBooleanExtra("com.wellemex.amritmaan.extra.OVERWRITE", false))
			throw new IOException("File exists: " + path);

		HttpURLConnection connection = (HttpURLConnection) new URL(request.uri).openConnection();
		try {
			String accept = request.intent.getStringExtra("com.wellemex.amritmaan.extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			// Any status other than 200, such as 206 or 404, becomes an ERROR reply.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + ": " + request.uri);

			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.intent.getStringArrayListExtra(
					"com.wellemex.amritmaan.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null) {
				// Parameters and case are dropped before the lookup, so a Content-Type of
				// "Audio/MPEG; charset=x" is checked as "audio/mpeg".
				String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptable.contains(mime))
					throw new IOException("Unacceptable type " + mime + ": " + request.uri);
			}

			// getContentLength gives -1 when the server sends no length, and that -1 is passed on
			// as TOTAL_BYTES.
			long total = connection.getContentLength();
			Intent downloading = reply(request, "DOWNLOADING");
			downloading.putExtra("com.wellemex.amritmaan.extra.TO_PATH", path);
			broadcastManager.sendBroadcast(downloading);

			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				long lastProgress = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					// Checked after each read and before writing, so nothing is written after a
					// cancel; returning here still closes both streams and disconnects through the
					// finally blocks.
					if (request.cancelled)
						return false;
					out.write(buffer, 0, count);
					done += count;
					// lastProgress starts at 0, so the first chunk always produces a PROGRESS
					// reply.
					long now = System.currentTimeMillis();
					// At most four PROGRESS replies a second.
					if (now - lastProgress >= 250) {
						lastProgress = now;
						Intent progress = reply(request, "PROGRESS");
						progress.putExtra("com.wellemex.amritmaan.extra.TO_PATH", path);
						progress.putExtra("com.wellemex.amritmaan.extra.PROGRESS_BYTES", done);
						progress.putExtra("com.wellemex.amritmaan.extra.TOTAL_BYTES", total);
						broadcastManager.sendBroadcast(progress);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (request.cancelled)
				return false;
			// A failed rename throws, so download deletes the .part file and reports ERROR.
			if (!part.renameTo(file))
				throw new IOException("Cannot write " + path);
			return true;
		} finally {
			connection.disconnect();
		}
	}

	private Intent reply(Request request, String name) {
		// Every reply echoes AUDIO_CACHE_FILENAME and FROM_URI from the request, so receivers can
		// tell which download it belongs to.
		Intent i = new Intent("com.wellemex.amritmaan.FileDownloader.broadcast." + name);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.wellemex.amritmaan.extra.AUDIO_CACHE_FILENAME",
				request.intent.getStringExtra("com.wellemex.amritmaan.extra.AUDIO_CACHE_FILENAME"));
		i.putExtra("com.wellemex.amritmaan.extra.FROM_URI", request.uri);
		return i;
	}
}
