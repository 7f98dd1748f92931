package com.alravik.ncorebrowser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.bouncycastle.util.encoders.Base64;

/**
 * One request to the site at a time, sent through nCoreHttpClient with the session cookie.
 * A failed request gives null.
 */
class HttpRequest {
	private final nCoreHttpClient client = new nCoreHttpClient();
	private volatile HttpsURLConnection connection = null;
	private String contentType = "";

	public String sendPost(String url, String body)
	{
		return send(url, body, false);
	}

	// With base64 the answer's bytes come Base64-encoded, as a .torrent is
	public String sendGet(String url, boolean base64)
	{
		return send(url, null, base64);
	}

	private String send(String url, String body, boolean base64)
	{
		contentType = "";
		try {
			HttpsURLConnection conn = client.open(url);
			connection = conn;
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				data.write(buffer, 0, n);
			}
			in.close();
			if (conn.getContentType() != null) {
				contentType = conn.getContentType();
			}
			return base64 ? Base64.toBase64String(data.toByteArray()) : data.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	// The last answer's content type, "" when there was none
	public String getContentType()
	{
		return contentType;
	}

	public void abort()
	{
		HttpsURLConnection conn = connection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	public void clearCookies()
	{
		client.clearCookies();
	}
}
