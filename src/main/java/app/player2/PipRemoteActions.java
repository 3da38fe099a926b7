/*
 * Wraps the platform RemoteAction constructor so that a picture-in-picture control can be built
 * from an icon, two labels and a pending intent in one static call.
 */
package app.player2;

import android.app.PendingIntent;
import android.app.RemoteAction;
import android.graphics.drawable.Icon;

public abstract class PipRemoteActions {

	public static RemoteAction createRemoteAction(
			Icon icon,
			CharSequence title,
			CharSequence contentDescription,
			PendingIntent intent
	) {
		return new RemoteAction(
				icon,
				title,
				contentDescription,
				intent
		);
	}

}
