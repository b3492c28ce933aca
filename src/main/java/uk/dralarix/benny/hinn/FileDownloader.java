package uk.dralarix.benny.hinn;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/*
 * FileDownloader may be used to download files. You must provide the FROM_URI of the file and
 * TO_PATH. As the download progresses, BROADCAST_PROGRESS broadcasts will send you an intent
 * with the FROM_URI, progress, and total bytes. A BROADCAST_DOWNLOADED broadcast will occur
 * when the download has completed. Finally, BROADCAST_ERROR may occur and will include the
 * error message and FROM_URI.
 * Extras:
 * FROM_URI (String): 'from' URI of the file (used to correlate broadcasts)
 * TIMESTAMP (Long): (optional) cancel requests with an older timestamp are ignored
 * TO_PATH (String): destination path for saving the file
 * ACCEPT_HEADER (String): (optional) value for HTTP Accept header
 * UNACCEPTABLE_MIME_TYPES (ArrayList<String>): (optional) when the mime type is one of these we skip it
 * OVERWRITE (Boolean): (optional) if true the file will be overwritten if it exists already
 * PROGRESS_BYTES (Long): sent to BROADCAST_PROGRESS consumers
 * TOTAL_BYTES (Long): sent to BROADCAST_PROGRESS consumers
 * ERROR_MESSAGE (String): sent to broadcasts with BROADCAST_ERROR action
 */

/**
 * Downloads a file
 */
public class FileDownloader extends IntentService {
	public static final String BROADCAST_CANCELLED = "uk.dralarix.benny.hinn.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_DOWNLOADED = "uk.dralarix.benny.hinn.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "uk.dralarix.benny.hinn.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_ERROR = "uk.dralarix.benny.hinn.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_PROGRESS = "uk.dralarix.benny.hinn.FileDownloader.broadcast.PROGRESS";
	public static final String EXTRA_ACCEPT_HEADER = "uk.dralarix.benny.hinn.extra.ACCEPT_HEADER";
	public static final String EXTRA_ERROR_MESSAGE = "uk.dralarix.benny.hinn.extra.ERROR_MESSAGE";
	public static final String EXTRA_FROM_URI = "uk.dralarix.benny.hinn.extra.FROM_URI";
	public static final String EXTRA_OVERWRITE = "uk.dralarix.benny.hinn.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "uk.dralarix.benny.hinn.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "uk.dralarix.benny.hinn.extra.TOTAL_BYTES";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "uk.dralarix.benny.hinn.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_TIMESTAMP = "uk.dralarix.benny.hinn.extra.TIMESTAMP";
	public static final String EXTRA_TO_PATH = "uk.dralarix.benny.hinn.extra.TO_PATH";
	public static final String ACTION_CANCEL = "uk.dralarix.benny.hinn.FileDownloader.action.CANCEL";

	LocalBroadcastManager broadcastManager;
	/**
	 * Shared between the main thread (onStartCommand, onDestroy) and the worker thread running
	 * onHandleIntent. Volatile makes each write visible to the other thread.
	 */
	private volatile boolean cancelled;
	private volatile String fromUri;
	private volatile long timestamp;
	// will be instanced when downloading a file. cancelled will be true when this service is destroyed
	ProgressNotifier progressListener;


	/**
	 * The name passed to super names the single worker thread. Queued intents run on it one at a
	 * time.
	 */
	public FileDownloader() {
		super(FileDownloader.class.getSimpleName());
	}

	/**
	 * Returns the saved or already present file. Returns null when uri or toPath is null or an
	 * IOException occurs. A directory target whose filename cannot be guessed raises
	 * IllegalArgumentException, which is not caught here.
	 */
	private File downloadFile(final String uri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent originalIntent) {
		File retFile = null;

		if (uri != null && toPath != null) {
			File target = new File(toPath);
			if (target.isDirectory()) {
				String filename = URLUtil.guessFileName(uri, null, null);
				if (filename == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				target = new File(target, filename);
			}

			// With overwrite false, an existing file is returned with no network access and no
			// DOWNLOADING broadcast. onHandleIntent still reports it as DOWNLOADED.
			if (!overwrite && target.exists()) {
				// already downloaded
				retFile = target;
			} else {
				WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
				try {
					// keep wifi awake while downloading
					if (lock != null) {
						// The lock is not reference counted, so the single release in finally
						// frees it however often it was acquired.
						lock.setReferenceCounted(false);
						try {
							lock.acquire();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}
					}
					// tell them we are about to start
					Intent intent = new Intent();
					intent.setAction(BROADCAST_DOWNLOADING);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					if (originalIntent != null)
						intent.putExtras(originalIntent.getExtras());
					// These come after the copied extras so they override the request's values.
					// TO_PATH becomes the resolved absolute file even when the request named a
					// directory.
					intent.putExtra(EXTRA_FROM_URI, uri);
					intent.putExtra(EXTRA_TO_PATH, target.getAbsolutePath());
					broadcastManager.sendBroadcast(intent);

					// do the download
					progressListener = new ProgressNotifier(uri, new Intent(originalIntent));
					HttpURLConnection connection = HttpHelper.openConnection(uri, acceptHeader, null, 30*1000, 60*1000);
					if (connection != null) {
						// FileNotFoundException is an IOException, so a rejected content type
						// takes the same ERROR broadcast path and leaves retFile null.
						if (unacceptableMimeTypes != null && HttpHelper.hasContentType(connection, unacceptableMimeTypes)) {
							connection.disconnect();
							throw new FileNotFoundException("Unacceptable content-type.");
						}
						HttpHelper.saveToFile(connection, target, progressListener);
					} else
						throw new IOException("Unable to open " + uri);
					retFile = target;
				} catch (IOException e) {
					e.printStackTrace();
					broadcastError(uri, e.getMessage(), originalIntent);
				} finally {
					// Released in finally so Wi-Fi is not held after success or failure. isHeld
					// covers a lock whose acquire failed.
					if (lock != null && lock.isHeld())
						//noinspection ThrowFromFinallyBlock
						lock.release();
				}
			}
		}

		return retFile;
	}

	/**
	 * Broadcasts that the download has been cancelled.
	 * @param fromUri FROM_URI of the request
	 * @param originalIntent Original intent (its extras are copied)
	 */
	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an error message
	 * @param fromUri FROM_URI of the request
	 * @param errorMessage Error message
	 * @param originalIntent Original intent (its extras are copied)
	 */
	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Kept in fields so onStartCommand can match cancel requests against the running download.
		// A missing TIMESTAMP reads as 0, which turns off the age check.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Without the extra, an existing file is downloaded again.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		} else {
			File savedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Checked before the result, so a cancelled run reports CANCELLED and never
			// DOWNLOADED, even when a file came back.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
			} else if (savedFile != null) {
				Intent downloaded = new Intent();
				downloaded.setAction(BROADCAST_DOWNLOADED);
				downloaded.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
					downloaded.putExtras(intent.getExtras());
				downloaded.putExtra(EXTRA_FROM_URI, fromUri);
				downloaded.putExtra(EXTRA_TO_PATH, savedFile.getAbsolutePath());
				broadcastManager.sendBroadcast(downloaded);
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued. A cancel therefore acts while
	 * onHandleIntent is still busy with the current download.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_CANCEL)) {
					String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
					// check timestamp if we have one in EXTRA, otherwise don't compare and act assuming true
					long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
					// The cancel is ignored only when both timestamps are non-zero and the
					// cancel's is older. With 200 running, a cancel stamped 100 is ignored, while
					// 0 or 300 is accepted.
					boolean tsOK = !(ts != 0 && timestamp != 0 && ts < timestamp);
					// A null FROM_URI cancels whatever is running. An empty one never matches. Any
					// other value must equal the current fromUri.
					if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && tsOK)) {
						cancelled = true;
						if (progressListener != null)
							progressListener.cancelled = true;
						broadcastCancelled(fromUri, intent);
						stopSelf();
					}
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Turns transfer callbacks into PROGRESS broadcasts carrying the request's extras and
	 * FROM_URI.
	 */
	final class ProgressNotifier implements HttpHelper.ProgressCallback {
		volatile boolean cancelled;
		/**
		 * Stays 0 until setTotalBytes is called, so earlier progress broadcasts report a total of
		 * 0.
		 */
		private long totalBytes;
		private String uri;
		private Intent originalIntent;

		/**
		 * Initialize with the FROM_URI and the original intent to identify this notification
		 *
		 * @param uri            FROM_URI of the download
		 * @param originalIntent Original intent (its extras are copied)
		 */
		ProgressNotifier(final String uri, final Intent originalIntent) {
			this.uri = uri;
			this.originalIntent = originalIntent;
		}

		/**
		 * Broadcasts the progress unless the download has been cancelled.
		 *
		 * @return true once cancellation has been requested
		 */
		@Override
		public final boolean onProgress(final long progressBytes) {
			if (!cancelled) {
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PROGRESS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null)
					intent.putExtras(originalIntent.getExtras());
				intent.putExtra(EXTRA_FROM_URI, uri);
				intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(intent);
			}
			return cancelled;
		}

		/**
		 * Called prior to progress broadcasts, this notifier will record the total size
		 *
		 * @param totalBytes Total # of bytes
		 */
		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		/**
		 * For example, 100 MiB gives 5 MiB. Any total under 40 MiB, including 0, gets the 2 MiB
		 * floor. Beyond about 40 GiB the int cast saturates at Integer.MAX_VALUE.
		 */
		@Override
		public final int getChunkSize() {
			// 5% of the total size, at least 2MiB
			return Math.max((int) (0.05D * totalBytes), 2*1024*1024);
		}

	}
}
