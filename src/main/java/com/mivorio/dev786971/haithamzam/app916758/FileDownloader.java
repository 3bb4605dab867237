package com.mivorio.dev786971.haithamzam.app916758;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads a file in a background thread.
 * 
 */
public class FileDownloader extends IntentService {

	/**
	 * Cancel a pending or in-progress download
	 */
	public final static String ACTION_CANCEL = "com.mivorio.dev100000.sampleapp.app100000.FileDownloader.action.CANCEL";

	/**
	 * [String] URI of file to download.
	 */
	public final static String EXTRA_FROM_URI = "com.mivorio.dev100000.sampleapp.app100000.extra.FROM_URI";

	/**
	 * [long] Timestamp of order creation. Used to signal from cancel event to
	 * download request (to ignore cancels for old requests)
	 */
	public final static String EXTRA_TIMESTAMP = "com.mivorio.dev100000.sampleapp.app100000.extra.TIMESTAMP";

	/**
	 * [String] Path of file to write to, or a directory to write into.
	 */
	public final static String EXTRA_TO_PATH = "com.mivorio.dev100000.sampleapp.app100000.extra.TO_PATH";

	/**
	 * [String] HTTP Accept header value, may be null
	 */
	public final static String EXTRA_ACCEPT_HEADER = "com.mivorio.dev100000.sampleapp.app100000.extra.ACCEPT_HEADER";

	/**
	 * [ArrayList&lt;String&gt;] Forbidden MIME types.
	 */
	public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev100000.sampleapp.app100000.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * [boolean] True to overwrite existing files, false to skip the download if a file exists at toPath
	 */
	public final static String EXTRA_OVERWRITE = "com.mivorio.dev100000.sampleapp.app100000.extra.OVERWRITE";

	/**
	 * [long] Bytes downloaded so far.
	 */
	public final static String EXTRA_PROGRESS_BYTES = "com.mivorio.dev100000.sampleapp.app100000.extra.PROGRESS_BYTES";

	/**
	 * [long] Total size of file.
	 */
	public final static String EXTRA_TOTAL_BYTES = "com.mivorio.dev100000.sampleapp.app100000.extra.TOTAL_BYTES";

	/**
	 * [String] Error message (if any)
	 */
	public final static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev100000.sampleapp.app100000.extra.ERROR_MESSAGE";

	public final static String BROADCAST_DOWNLOADING = "com.mivorio.dev100000.sampleapp.app100000.FileDownloader.broadcast.DOWNLOADING";
	public final static String BROADCAST_DOWNLOADED = "com.mivorio.dev100000.sampleapp.app100000.FileDownloader.broadcast.DOWNLOADED";
	public final static String BROADCAST_PROGRESS = "com.mivorio.dev100000.sampleapp.app100000.FileDownloader.broadcast.PROGRESS";
	public final static String BROADCAST_CANCELLED = "com.mivorio.dev100000.sampleapp.app100000.FileDownloader.broadcast.CANCELLED";
	public final static String BROADCAST_ERROR = "com.mivorio.dev100000.sampleapp.app100000.FileDownloader.broadcast.ERROR";

	/**
	 * Written on the main thread by cancel handling and onDestroy, read on the worker thread.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;

	LocalBroadcastManager broadcastManager;
	volatile ProgressListener listener;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * This method returns null if an error occurs.
	 * @param overwrite If false and a file already exists at the destination path, the download is skipped.
	 */
	private File downloadFile(String fromUri, String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, boolean overwrite, Intent request) {
		if ((fromUri == null) || (toPath == null)) {
			return null;
		}

		File file = new File(toPath);
		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
			file = new File(file, filename);
		}

		// An existing file counts as success: DOWNLOADED is sent with no DOWNLOADING or progress
		// broadcasts.
		if (!overwrite && file.exists()) {
			return file;
		}

		// Keeps Wi-Fi awake during the transfer. Not reference counted, so one release frees it;
		// if acquire fails, the download goes on without it.
		WifiManager.WifiLock lock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (lock != null) {
				lock.setReferenceCounted(false);
				try {
					lock.acquire();
				}
				catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			String path = file.getAbsolutePath();

			Intent i = new Intent();
			i.setAction(BROADCAST_DOWNLOADING);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			if (request != null) {
				// Request extras are copied so receivers can match the broadcast to their request;
				// the URI and path put after them take precedence.
				i.putExtras(request.getExtras());
			}
			i.putExtra(EXTRA_FROM_URI, fromUri);
			i.putExtra(EXTRA_TO_PATH, path);
			broadcastManager.sendBroadcast(i);

			// Kept in a field so a cancel or onDestroy on another thread can reach the running
			// transfer.
			listener = new ProgressListener(fromUri, new Intent(request));
			// A cancel that came before the listener existed set only the service's flag.
			if (cancelled) {
				listener.cancelled = true;
			}
			DownloadHelper.download(fromUri, file, acceptHeader, unacceptableMimeTypes, listener);
		}
		catch (IOException e) {
			// Only IOException becomes an ERROR broadcast and a null result; other exceptions,
			// such as the filename one, propagate.
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), request);
			file = null;
		}
		finally {
			// Released only when held, since acquire may have failed.
			if (lock != null && lock.isHeld()) {
				lock.release();
			}
		}

		return file;
	}

	private void broadcastCancelled(String fromUri, Intent request) {
		Intent i = new Intent();
		i.setAction(BROADCAST_CANCELLED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (request != null) {
			i.putExtras(request.getExtras());
		}
		i.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent request) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (request != null) {
			i.putExtras(request.getExtras());
		}
		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		if (listener != null) {
			listener.cancelled = true;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Cancel requests are handled by onStartCommand.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> mimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is the default when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (fromUri != null && toPath != null) {
			File file = downloadFile(fromUri, toPath, acceptHeader, mimeTypes, overwrite, intent);
			// Checked before the result, so a cancelled run reports CANCELLED, never DOWNLOADED,
			// even if a file came back.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
			}
			else if (file != null) {
				Intent i = new Intent();
				i.setAction(BROADCAST_DOWNLOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					i.putExtras(intent.getExtras());
				}
				i.putExtra(EXTRA_FROM_URI, fromUri);
				i.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
				broadcastManager.sendBroadcast(i);
			}
		}
		else {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent runs on the worker thread. The cancel
		// intent is still passed to super below, and onHandleIntent skips it.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

				// A zero timestamp on either side disables the age check; otherwise a cancel older
				// than the running request is ignored, e.g. running 1000: cancel 900 is ignored,
				// 1000 or 1100 applies.
				boolean timestampAccepted = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);

				// A null URI cancels whatever is running; an empty URI never matches; any other
				// URI must equal the one being handled.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampAccepted)) {
					cancelled = true;
					if (listener != null) {
						listener.cancelled = true;
					}

					// CANCELLED is broadcast once, by the worker when the download returns.
					// Stopping runs onDestroy, which sets the same flags again.
					stopSelf();
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}


	private final class ProgressListener implements DownloadHelper.Callback {
		volatile boolean cancelled;
		private long totalBytes;
		private String fromUri;
		private Intent request;

		ProgressListener(String fromUri, Intent request) {
			this.fromUri = fromUri;
			this.request = request;
		}

		// Report progress every 5% of the total, but at least every 2 MiB.
		@Override
		public final int getProgressStep() {
			// A 100 MiB file gives 5 MiB steps; a 10 MiB file, or an unknown total of 0, gets the
			// 2 MiB floor (1 << 21 bytes).
			return Math.max((int)(totalBytes * .05), 1 << 21);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				broadcastProgress(fromUri, progressBytes, totalBytes, request);
			}
			// Cancellation reaches the running transfer only through this return value.
			return cancelled;
		}
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent request) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PROGRESS);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (request != null) {
			i.putExtras(request.getExtras());
		}
		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(i);
	}
}
