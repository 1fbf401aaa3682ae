/*
 * Small HTTP helpers that send the boot version as User-Agent and log each request's and
 * response's headers to standard output. getContentLength issues a HEAD request and returns the
 * advertised length, or null when the server gives none. load streams a GET body into the caller's
 * stream. After socket failures it reconnects and asks for the remaining bytes with a Range
 * header.
 */
package com.selrarel.boneup.boot;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;

final class HttpUtil {
	static Long getContentLength(URL url) throws IOException {
		HttpURLConnection cnn = (HttpURLConnection) url.openConnection();
		try {
			cnn.setConnectTimeout(10000);
			cnn.setReadTimeout(60000);
			cnn.setRequestProperty("User-Agent", "BoneUp/" + Boot.VERSION);
			cnn.setRequestMethod("HEAD");
			// Reading header fields connects, so this call must follow every setRequestProperty
			// call, which would fail once connected.
			dumpHeaders(cnn);
			int resCode = cnn.getResponseCode();
			if (resCode < 200 || resCode >= 300) {
				throw new IOException(String.format("failed determining content length from %s - server returned %s (%s)", url, resCode, cnn.getResponseMessage()));
			}
			long result = cnn.getContentLengthLong();
			// getContentLengthLong reports -1 when the length is unknown.
			return result >= 0 ? result : null;
		} finally {
			cnn.disconnect();
		}
	}

	static void load(URL url, OutputStream out) throws IOException {
		int totalReceived = 0, errorsCount = 0;
		while (true) {
			int iterationReceived = 0;
			HttpURLConnection cnn = (HttpURLConnection) url.openConnection();
			try {
				cnn.setConnectTimeout(10000);
				cnn.setReadTimeout(30000);
				cnn.setRequestProperty("User-Agent", "BoneUp/" + Boot.VERSION);
				cnn.setRequestProperty("Range", "bytes=" + totalReceived + "-");
				dumpHeaders(cnn);
				int resCode = cnn.getResponseCode();
				if (resCode < 200 || resCode >= 300) {
					throw new IOException(String.format("failed fetching content from %s - server returned %s (%s)", url, resCode, cnn.getResponseMessage()));
				}
				try (final InputStream in = cnn.getInputStream()) {
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
						totalReceived += len;
						iterationReceived += len;
					}
					// The loop is left only after the body ends cleanly; non-2xx statuses
					// propagate as IOException and are never retried.
					break;
				}
			} catch (SocketException | SocketTimeoutException e) {
				// retry; a partial download resumes only when the server supports ranges
				if (iterationReceived == 0) {
					// Failures that delivered no bytes accumulate: the third one in a row is
					// rethrown, so an unreachable server gets three attempts.
					errorsCount++;
					if (errorsCount > 2) {
						throw e;
					}
				} else {
					if (!"bytes".equals(cnn.getHeaderField("Accept-Ranges"))) {
						throw e;
					}
					// Bytes arrived and the server accepts ranges, so the next pass requests
					// bytes=totalReceived- and the failure count restarts.
					errorsCount = 0;
				}
			} finally {
				cnn.disconnect();
			}
		}
	}

	private static void dumpHeaders(HttpURLConnection cnn) {
		System.out.println(cnn.getRequestMethod() + ' ' + cnn.getURL());
		for (Map.Entry<String, List<String>> entry : cnn.getRequestProperties().entrySet()) {
			for (String value : entry.getValue()) {
				System.out.println("  " + entry.getKey() + " : " + value);
			}
		}
		// The entry under the null key holds the HTTP status line.
		List<String> list = cnn.getHeaderFields().get(null);
		System.out.println(list != null && !list.isEmpty() ? list.get(0) : "no spec. found");
		for (Map.Entry<String, List<String>> entry : cnn.getHeaderFields().entrySet()) {
			if (entry.getKey() == null) continue;
			for (String value : entry.getValue()) {
				System.out.println("  " + entry.getKey() + " : " + value);
			}
		}
		System.out.println();
	}

	private HttpUtil() {
	}
}
