/*
 * Defines the contract a plugin implements to be attached to and detached from an engine, and the
 * binding object handed to both calls. The binding takes seven engine-side resources in its
 * constructor and keeps them in final fields. It exposes five of them through getters, so its
 * contents cannot change after construction.
 */
package app.plugin;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineGroup;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

public interface FlutterPlugin {

	void onAttachedToEngine(FlutterPluginBinding binding);

	void onDetachedFromEngine(FlutterPluginBinding binding);

	/**
	 * Callback supplied by the creator of the binding that turns an asset path into the key used
	 * to look it up; the binding only stores it and returns it.
	 */
	interface AssetResolver {

		String resolveAssetKey(String assetPath);

	}

	class FlutterPluginBinding {
		private final Context applicationContext;
		private final FlutterEngine flutterEngine;
		private final BinaryMessenger binaryMessenger;
		private final TextureRegistry textureRegistry;
		private final PlatformViewRegistry platformViewRegistry;
		private final AssetResolver assetResolver;
		private final FlutterEngineGroup engineGroup;

		/**
		 * Each argument is stored as given, with no null checks, so a null passed here comes back
		 * from the matching getter.
		 */
		public FlutterPluginBinding(
				Context applicationContext,
				FlutterEngine flutterEngine,
				BinaryMessenger binaryMessenger,
				TextureRegistry textureRegistry,
				PlatformViewRegistry platformViewRegistry,
				AssetResolver assetResolver,
				FlutterEngineGroup engineGroup
		) {
			this.applicationContext = applicationContext;
			this.flutterEngine = flutterEngine;
			this.binaryMessenger = binaryMessenger;
			this.textureRegistry = textureRegistry;
			this.platformViewRegistry = platformViewRegistry;
			this.assetResolver = assetResolver;
			this.engineGroup = engineGroup;
		}

		public Context getApplicationContext() {
			return applicationContext;
		}

		public BinaryMessenger getBinaryMessenger() {
			return binaryMessenger;
		}

		public AssetResolver getAssetResolver() {
			return assetResolver;
		}

		public PlatformViewRegistry getPlatformViewRegistry() {
			return platformViewRegistry;
		}

		public TextureRegistry getTextureRegistry() {
			return textureRegistry;
		}
	}

}
