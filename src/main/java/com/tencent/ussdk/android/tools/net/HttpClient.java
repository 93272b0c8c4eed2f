/*
 * Sends one JSON body by POST and returns the response body as a UTF-8 string, blocking the
 * calling thread until it is done. Failures reach the caller as an IOException.
 */
package com.tencent.ussdk.android.tools.net;

import com.tencent.ussdk.android.api.config.USSDKConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts JSON to the game's server. Its base URL is the setting USSDK_SERVER_URL, set at run time
 * through USSDKConfig or as manifest meta-data.
 */
public class HttpClient {

	public static final String SERVER_URL = "USSDK_SERVER_URL";

	public static String post(String path, String jsonBody) throws IOException {
		String base = USSDKConfig.getOrMetaData(SERVER_URL, SERVER_URL, "");
		// An unset URL fails here, before any connection is opened.
		if (base.isEmpty()) {
			throw new IOException("server url is not set: " + SERVER_URL);
		}
		// The path is joined to the base as it stands, so the slash between them must come from
		// one of the two.
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		try {
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
			}
			// For an error status getInputStream throws IOException, so only the body of a
			// successful answer is returned.
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) {
					body.write(buffer, 0, n);
				}
				return body.toString("UTF-8");
			}
		} finally {
			// Runs whether the exchange succeeded or threw.
			conn.disconnect();
		}
	}
}
