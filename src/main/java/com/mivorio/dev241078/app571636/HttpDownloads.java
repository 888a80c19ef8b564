package com.mivorio.dev241078.app571636;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP downloads into files, reporting progress to a callback that can stop them.
 */
public final class HttpDownloads {
	/**
	 * Receives the total size and the bytes read so far; reportProgress returns true to stop.
	 */
	public interface ProgressCallback {
		boolean reportProgress(long downloadedBytes);

		void setTotalBytes(long totalBytes);

		int getBufferSize();
	}

	private HttpDownloads() {
	}

	// Opens a GET connection that follows redirects; accept and userAgent are sent when given
	public static HttpURLConnection openConnection(String uri, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setInstanceFollowRedirects(true);
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		return connection;
	}

	// True if the response's MIME type, without parameters, is one of the given types
	public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) throws IOException {
		connection.connect();
		String type = connection.getContentType();
		if (type == null) {
			return false;
		}
		int sep = type.indexOf(';');
		if (sep >= 0) {
			type = type.substring(0, sep);
		}
		type = type.trim();
		for (String t : types) {
			if (type.equalsIgnoreCase(t)) {
				return true;
			}
		}
		return false;
	}

	// Writes the response body to the file; a failed or stopped download leaves no file behind
	public static void downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
		boolean complete = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			callback.setTotalBytes(Math.max(0, connection.getContentLength()));
			in = connection.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[callback.getBufferSize()];
			long total = 0;
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				total += count;
				if (callback.reportProgress(total)) {
					return;
				}
			}
			complete = true;
		} finally {
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
			connection.disconnect();
			if (!complete) {
				file.delete();
			}
		}
	}
}
