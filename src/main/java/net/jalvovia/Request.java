package net.jalvovia;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request: URL, method and headers. Immutable; newBuilder() copies it for changes.
 */
public final class Request {

	private final String url;
	private final String method;
	private final Map<String, String> headers;

	private Request(Builder builder) {
		this.url = builder.url;
		this.method = builder.method;
		this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(builder.headers));
	}

	public String url() {
		return url;
	}

	public String method() {
		return method;
	}

	public Map<String, String> headers() {
		return headers;
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	public static final class Builder {

		private String url;
		private String method = "GET";
		private final Map<String, String> headers = new LinkedHashMap<>();

		public Builder() {
		}

		private Builder(Request request) {
			this.url = request.url;
			this.method = request.method;
			this.headers.putAll(request.headers);
		}

		public Builder url(String url) {
			this.url = url;
			return this;
		}

		/**
		 * Sets the header, replacing any value it had.
		 */
		public Builder header(String name, String value) {
			headers.put(name, value);
			return this;
		}

		public Request build() {
			if (url == null) {
				throw new IllegalStateException("url == null");
			}
			return new Request(this);
		}

	}

}
