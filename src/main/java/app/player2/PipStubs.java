/*
 * Holds one static method whose body does nothing when called.
 */
package app.player2;

public abstract class PipStubs {

	// Intentionally empty.
	public static void doNothing() {
	}

}
