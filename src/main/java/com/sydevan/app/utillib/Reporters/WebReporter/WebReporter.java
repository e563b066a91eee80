package com.sydevan.app.utillib.Reporters.WebReporter;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class WebReporter {

	/**
	 * GETs the URL and returns the body as text; throws on a failed connection or an HTTP error.
	 * Without readBody the body is read and dropped, and null is returned.
	 */
	public static String getHttpURLResponse(String url, boolean readBody) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		try {
			int code = connection.getResponseCode();
			if (code >= 400)
				throw new IOException("HTTP " + code + " from " + url);
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
					body.write(buffer, 0, n);
				return readBody ? body.toString("UTF-8") : null;
			}
		} finally {
			connection.disconnect();
		}
	}

	/** "name=value&name2=value2", each part URL-encoded. */
	public static String URLEncodedFormat(List<Pair> params) {
		StringBuilder text = new StringBuilder();
		try {
			for (Pair pair : params) {
				if (text.length() > 0)
					text.append('&');
				text.append(URLEncoder.encode(String.valueOf(pair.first), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(pair.second), "UTF-8"));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return text.toString();
	}
}
