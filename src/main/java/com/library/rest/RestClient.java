/*
 * Builds one HTTP request per call with HttpURLConnection and keeps the body of the latest reply
 * in a field that getResponse returns. execute sends a bodiless request to the url given to the
 * constructor, while postMultiPart writes a multipart body to the url it is passed, so an upload's
 * target need not match toRequestString. Both read the whole reply as UTF-8 through read and copy;
 * an error status of 400 or above makes getInputStream throw IOException, and response keeps its
 * earlier value.
 */
package com.library.rest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one HTTP request to a url and keeps the response body.
 */
public class RestClient {

	private final String url;
	private String response;

	public RestClient(String url) {
		this.url = url;
	}

	public String toRequestString() {
		return url;
	}

	public String getResponse() {
		return response;
	}

	public void execute(RequestMethod method) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method.name());
		response = read(connection.getInputStream());
	}

	/**
	 * POSTs the file as the one part of a multipart/form-data body, under its own name.
	 */
	public void postMultiPart(String url, File file) throws IOException {
		// The current time in milliseconds makes the boundary differ from call to call;
		// multipart/form-data requires that it not appear inside the file's bytes.
		String boundary = "----RestClient" + System.currentTimeMillis();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = connection.getOutputStream();
		out.write(("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		// try-with-resources closes the file even when copying fails; the connection's output
		// stream is closed separately below.
		try (InputStream in = new FileInputStream(file)) {
			copy(in, out);
		}
		// The CRLF belongs to the closing delimiter, not to the file's content, and the two
		// trailing dashes mark the last part.
		out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
		// Asking for the input stream sends the written body and waits for the reply.
		response = read(connection.getInputStream());
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		copy(in, body);
		in.close();
		return body.toString("UTF-8");
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1)
			out.write(buffer, 0, count);
	}
}
