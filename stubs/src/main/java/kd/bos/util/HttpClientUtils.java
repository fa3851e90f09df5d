/*
 * Stand-in for the platform's HTTP client helpers, over HttpURLConnection.
 */
package kd.bos.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpClientUtils {

	private HttpClientUtils() {
	}

	/**
	 * The body of a GET request, read as UTF-8; a status of 400 or more fails with an IOException.
	 */
	public static String get(String url, int connectTimeoutMs, int readTimeoutMs) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(connectTimeoutMs);
			con.setReadTimeout(readTimeoutMs);
			int status = con.getResponseCode();
			if (status >= 400) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			try (InputStream in = con.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			con.disconnect();
		}
	}

}
