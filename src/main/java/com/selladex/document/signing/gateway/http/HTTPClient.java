/*
 * Sends one POST with fixed headers to one URL and keeps the status code and the response bytes
 * for later reads, so each request needs its own instance: construct, call sendPOSTRequest, then
 * read getHttpStatus and getBody.
 */
package com.selladex.document.signing.gateway.http;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;

/**
 * One POST to one URL with the given headers; keeps the status and the response body, the error
 * body included.
 */
public class HTTPClient {

	private String url;
	private Map<String, String> headers;
	private int httpStatus;
	private byte[] body;

	public HTTPClient (String url, Map<String, String> headers) {
		this.url = url;
		this.headers = headers;
	}

	/**
	 * Does not throw on HTTP errors; callers must check getHttpStatus, because getBody then holds
	 * the server's error body instead.
	 */
	public void sendPOSTRequest (byte[] requestBody) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		headers.forEach(connection::setRequestProperty);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(requestBody);
		}
		httpStatus = connection.getResponseCode();
		// For 400 and above getInputStream would throw an IOException, so the error stream is read
		// instead.
		InputStream in = httpStatus < 400 ? connection.getInputStream() : connection.getErrorStream();
		// getErrorStream gives null when the server sent no error body; the empty array keeps
		// getBody non-null in that case.
		body = in == null ? new byte[0] : in.readAllBytes();
		connection.disconnect();
	}

	public int getHttpStatus() {
		return httpStatus;
	}

	public byte[] getBody() {
		return body;
	}
}
