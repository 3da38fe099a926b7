package net.jalvovia;

public interface Interceptor {

	Response intercept(Chain chain);

	interface Chain {

		Request request();

		/**
		 * Takes the request to pass on, which may differ from the one returned by request().
		 */
		Response proceed(Request request);

		Call call();

	}

}
