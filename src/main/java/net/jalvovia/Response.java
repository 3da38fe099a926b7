package net.jalvovia;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * An HTTP response: status, message, headers and the body as a stream, which the receiver
 * reads and closes.
 */
public final class Response implements Closeable {

	private final Request request;
	private final int code;
	private final String message;
	private final Map<String, String> headers;
	private final InputStream body;

	public Response(Request request, int code, String message, Map<String, String> headers, InputStream body) {
		this.request = request;
		this.code = code;
		this.message = message;
		this.headers = headers;
		this.body = body;
	}

	public Request request() {
		return request;
	}

	public int code() {
		return code;
	}

	public String message() {
		return message;
	}

	public Map<String, String> headers() {
		return headers;
	}

	public InputStream body() {
		return body;
	}

	@Override
	public void close() throws IOException {
		body.close();
	}

}
