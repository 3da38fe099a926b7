package net.jalvovia;

/**
 * Cloneable is only a marker, so an implementation must override clone to be copyable.
 */
public interface Call extends Cloneable {

	void enqueue(Callback callback);

	void cancel();

	interface CallFactory {

		/**
		 * Each call produces a separate Call for the given Request.
		 */
		Call newCall(Request request);

	}

}
