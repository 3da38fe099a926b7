/*
 * Hands out a fresh, unconfigured picture-in-picture params builder from one static call.
 */
package app.player2;

import android.app.PictureInPictureParams;

public abstract class PipParamsBuilders {

	public static PictureInPictureParams.Builder createBuilder() {
		return new PictureInPictureParams.Builder();
	}

}
