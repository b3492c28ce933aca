/*
 * Configures HTTP connections, checks a response's MIME type and streams a response body to a
 * file, reporting progress to a callback that can cancel it. openConnection does not send the
 * request; it goes out when hasContentType or saveToFile first reads the response. saveToFile
 * disconnects, so it comes last on a connection.
 */
package uk.dralarix.benny.hinn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP transfers for FileDownloader.
 */
public class HttpHelper {

	/**
	 * Receives the progress of saveToFile.
	 */
	public interface ProgressCallback {
		/**
		 * @return true to cancel the transfer
		 */
		boolean onProgress(long progressBytes);

		void setTotalBytes(long totalBytes);

		/**
		 * Bytes between two onProgress calls.
		 */
		int getChunkSize();
	}

	/**
	 * Returns null when the URI does not open an HTTP connection. A null acceptHeader or
	 * userAgent sends no such header.
	 */
	static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
		// new URL throws MalformedURLException, an IOException, for a malformed URI; a non-HTTP
		// scheme gives a connection of another type.
		URLConnection connection = new URL(uri).openConnection();
		if (!(connection instanceof HttpURLConnection))
			return null;
		connection.setConnectTimeout(connectTimeoutMillis);
		connection.setReadTimeout(readTimeoutMillis);
		if (acceptHeader != null)
			connection.setRequestProperty("Accept", acceptHeader);
		if (userAgent != null)
			connection.setRequestProperty("User-Agent", userAgent);
		return (HttpURLConnection) connection;
	}

	/**
	 * True when the response's Content-Type, without its parameters and case aside, is one of
	 * types.
	 */
	static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
		String contentType = connection.getContentType();
		if (contentType == null)
			return false;
		// For "audio/mpeg; charset=UTF-8" the compared type is "audio/mpeg".
		String mimeType = contentType.split(";")[0].trim();
		for (String type : types) {
			if (type.equalsIgnoreCase(mimeType))
				return true;
		}
		return false;
	}

	/**
	 * Saves the response body to target through a partial file beside it, so that target only
	 * ever holds a whole body. A cancelled transfer leaves no file; the connection is
	 * disconnected in every case.
	 *
	 * @throws IOException on a status other than 2xx, or when the transfer fails
	 */
	static void saveToFile(HttpURLConnection connection, File target, ProgressCallback callback) throws IOException {
		File partial = new File(target.getPath() + ".part");
		try {
			int status = connection.getResponseCode();
			// A 404 gives a message starting "HTTP 404", followed by the response message and the
			// URL.
			if (status < 200 || status > 299)
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + connection.getURL());
			// getContentLength gives -1 when the length is unknown, and that value is passed on as
			// it is.
			callback.setTotalBytes(connection.getContentLength());
			long bytes = 0;
			// With a chunk size of 100000 and full 8192-byte reads, onProgress first runs after
			// the 13th read at 106496 bytes, and the next threshold becomes 206496; a chunk size
			// of 0 reports after every read.
			long nextProgress = callback.getChunkSize();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, count);
					bytes += count;
					if (bytes >= nextProgress) {
						if (callback.onProgress(bytes))
							return;
						nextProgress = bytes + callback.getChunkSize();
					}
				}
			}
			// onProgress is called once more with the final count even if it just ran, so a cancel
			// here also skips the rename; a failed rename throws.
			if (!callback.onProgress(bytes) && !partial.renameTo(target))
				throw new IOException("Unable to save " + target);
		} finally {
			// After a successful rename the partial file no longer exists, so this delete only
			// removes the data of a cancelled or failed transfer.
			partial.delete();
			connection.disconnect();
		}
	}
}
