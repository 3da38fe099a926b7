package net.jalvovia;

import java.io.FileNotFoundException;
import java.io.IOException;

public interface Callback {

	/**
	 * Callers of onResponse must handle FileNotFoundException, the only checked exception it
	 * declares.
	 */
	void onResponse(Call call, Response response) throws FileNotFoundException;

	void onFailure(Call call, IOException exception);

}
