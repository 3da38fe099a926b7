/*
 * Lists two choices of Android view type: surface or texture.
 */
package app.player2;

public enum PlatformViewType {
	SURFACE_VIEW,
	TEXTURE_VIEW
}
