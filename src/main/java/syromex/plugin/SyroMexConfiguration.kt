package syromex.plugin

import android.content.Context
import download.DownloadNotifier
import download.UrlResolver
import downloadsupport.DefaultDownloadNotifier
import app.download.notification.IdentityUrlResolver

/**
 * Media core configuration.
 *
 * @property appName Application name
 * @property bufferConfig Buffer settings for media player
 * @property downloadSettings Settings for download manager
 */
class SyroMexConfiguration private constructor(
    val appName: String,
    val keyProvider: okhttp3.Authenticator?,
    val interceptors: List<okhttp3.Interceptor>,
    val bufferConfig: BufferConfig,
    val downloadSettings: DownloadSettings
) {
    /**
     * Configuration provider interface.
     *
     * Must be implemented by the application class
     * that provides service configuration.
     */
    interface Provider {
        /**
         * Implemented by the Application class. SyroMexComponents.getInstance reads this
         * property and throws if applicationContext does not implement the interface.
         */
        val syroMexConfiguration: SyroMexConfiguration
    }

    /**
     * Media core configuration builder.
     *
     * @param context Application context
     */
    class Builder(context: Context) {
        /**
         * Defaults: appName "UZ", no extra interceptors, and no keyProvider, which makes
         * SyroMexComponents add AuthTokenInterceptor.
         */
        private var appName: String = "UZ"
        private var keyProvider: okhttp3.Authenticator? = null
        private var interceptors: List<okhttp3.Interceptor> = listOf()
        private var bufferConfig: BufferConfig = BufferConfig.Builder().build()
        /**
         * A DefaultDownloadNotifier is created from the context as soon as this Builder is
         * constructed, even if build is never called.
         */
        private var downloadSettings: DownloadSettings =
            DownloadSettings.Builder(context).build()

        /**
         * Builds service configuration.
         *
         * @return Built configuration
         */
        fun build(): SyroMexConfiguration {
            return SyroMexConfiguration(
                appName,
                keyProvider,
                interceptors,
                bufferConfig,
                downloadSettings
            )
        }
    }

    /**
     * Media player buffer configuration.
     *
     * Determines media buffering strategy.
     *
     * @property minBufferMs Minimum buffer level in milliseconds
     * @property maxBufferMs Maximum buffer level in milliseconds
     * @property bufferForPlaybackMs Buffer level required to start playback
     * @property bufferForRebufferMs Buffer level required to continue playback
     * @property cacheSizeBytes Cache size in bytes
     */
    class BufferConfig(
        val threadCount: Int,
        val minBufferMs: Int,
        val maxBufferMs: Int,
        val bufferForPlaybackMs: Int,
        val bufferForRebufferMs: Int,
        val cacheSizeBytes: Long,
        val preferCache: Boolean
    ) {
        /**
         * Buffer configuration builder.
         */
        class Builder {
            /**
             * Defaults: min and max buffer are both 50_000 ms (50 s), bufferForPlaybackMs is 2_500
             * ms (2.5 s), and bufferForRebufferMs is 5_000 ms (5 s).
             */
            private var threadCount: Int = 6
            private var minBufferMs = 50_000
            private var maxBufferMs = 50_000
            private var bufferForPlaybackMs = 2_500
            private var bufferForRebufferMs = 5_000
            /**
             * 100L * 1024 * 1024 = 104,857,600 bytes (100 MiB). Long arithmetic keeps larger sizes
             * from overflowing, since 2048 * 1024 * 1024 as Int would exceed Int.MAX_VALUE.
             */
            private var cacheSizeBytes: Long = 100L * 1024 * 1024
            private var preferCache: Boolean = false

            /**
             * Builds buffer configuration.
             *
             * @return Configured buffer
             */
            fun build(): BufferConfig {
                return BufferConfig(
                    threadCount,
                    minBufferMs,
                    maxBufferMs,
                    bufferForPlaybackMs,
                    bufferForRebufferMs,
                    cacheSizeBytes,
                    preferCache
                )
            }
        }
    }

    /**
     * Download manager settings.
     *
     * Determines downloading and notification behavior.
     *
     * @property mediaDownloadIdProvider Content ID provider
     * @property downloadNotificationFactory Download notification factory
     */
    class DownloadSettings(
        val mediaDownloadIdProvider: UrlResolver,
        val downloadNotificationFactory: DownloadNotifier,
        val concurrentDownloads: Int
    ) {
        /**
         * Download manager settings builder.
         *
         * @param context Application context
         */
        class Builder(context: Context) {
            /**
             * By default the resolver is IdentityUrlResolver and concurrentDownloads is 1.
             */
            private var idProvider: UrlResolver = IdentityUrlResolver()
            private var notificationFactory: DownloadNotifier =
                DefaultDownloadNotifier(context)
            private var concurrentDownloads: Int = 1

            /**
             * Builds download manager settings.
             *
             * @return Configured settings
             */
            fun build(): DownloadSettings {
                return DownloadSettings(
                    idProvider,
                    notificationFactory,
                    concurrentDownloads
                )
            }
        }
    }

    companion object
}
