package com.melnebex.hseq.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import no.melnebex.utils.AppConfiguration;

/**
 * Blocking HTTP(S) calls to the report servers; callers run them off the main thread. An http:// URL
 * opens an HttpURLConnection and an https:// URL an HttpsURLConnection, both through URL.openConnection.
 * A reply other than 2xx throws an IOException.
 */
public class HttpsURLConnectionHelper {

	/** Where uploadFile sends signatures and photos. */
	public static final String UPLOAD_URL = "backend.php?r=report/api/upload";

	private static final int TIMEOUT = 30000;

	/**
	 * Posts data as it is (form fields "a=1&b=2" or a JSON text) and returns the reply body.
	 */
	public String getPostData(String url, String data) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			byte[] body = (data == null ? "" : data).getBytes("UTF-8");
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			return read(connection);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Sends one file as multipart/form-data to the upload URL, with params (name, value pairs) as
	 * text fields and the file under fieldName with fileName. Returns the reply body.
	 */
	public String uploadFile(byte[] data, String fileName, List<String[]> params, String fieldName) throws IOException {
		String boundary = "----hseq" + System.currentTimeMillis();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (String[] param : params) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param[0] + "\"\r\n\r\n"
					+ param[1] + "\r\n").getBytes("UTF-8"));
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""
				+ fileName + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
		body.write(data);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));

		HttpURLConnection connection = (HttpURLConnection) new URL(AppConfiguration.BASE_DOMAIN + UPLOAD_URL).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			connection.setFixedLengthStreamingMode(body.size());
			OutputStream out = connection.getOutputStream();
			body.writeTo(out);
			out.close();
			return read(connection);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The hr_hash sent with a quick report: MD5 (hex) of the app's uid and today's date (yyyy-MM-dd).
	 */
	public static String getKey() {
		try {
			String text = AppConfiguration.UID + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	private static String read(HttpURLConnection connection) throws IOException {
		int code = connection.getResponseCode();
		if (code < 200 || code > 299) {
			throw new IOException("HTTP " + code + " from " + connection.getURL());
		}
		InputStream in = connection.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}
}
