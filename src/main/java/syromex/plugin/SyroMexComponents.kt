package syromex.plugin

import android.content.Context
import auth.AuthTokenInterceptor
import auth.DefaultAuthTokenStore
import download.MediaDownloadManager
import download.DownloadNotifier
import notification.NotificationCallback
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.RenderersFactory
import app.playback.PlaybackComponentProvider
import app.player.MediaSourceProvider
import source.MediaSourceFactory
import sourcefactory.DownloadAwareMediaSourceFactory
import token.AuthTokenStore
import uz.frame.frame_player.impl.download.FrameDownloadManager

/**
 * Core application components for media handling.
 * 
 * Responsible for initialization and management of:
 * - Media content playback
 * - Content storage
 * - Content download
 * 
 * @property configuration Application media core configuration
 */
class SyroMexComponents(
    context: Context,
    private val configuration: SyroMexConfiguration,
) {
    /**
     * Shared by downloadManagerImpl and storage, so both use one database provider.
     */
    private val databaseProvider by lazy { StandaloneDatabaseProvider(context) }

    private val renderersFactory by lazy { createRenderersFactory(context) }

    /**
     * Evaluated on first use, after construction, so authTokenStore, declared below, is already
     * set when the interceptor is built.
     */
    private val dataSourceFactory by lazy { createDataSourceFactory() }

    /**
     * This one instance backs both downloadManager and downloadService.
     */
    private val downloadManagerImpl by lazy {
        FrameDownloadManager(
            context,
            databaseProvider,
            dataSourceFactory,
            renderersFactory,
            configuration.downloadSettings
        )
    }

    /**
     * Bandwidth meter of media requests.
     * Built with the configured application name as its initial estimate's country.
     */
    val bandwidthMeter by lazy {
        DefaultBandwidthMeter.Builder(
            context
        ).setInitialBitrateEstimate(configuration.appName).build()
    }

    /**
     * Authentication token storage.
     * Responsible for storage and retrieval of auth tokens.
     */
    val authTokenStore: AuthTokenStore = DefaultAuthTokenStore()

    /**
     * Media content storage.
     */
    val storage: PlaybackComponentProvider by lazy {
        MediaSourceProvider(
            context,
            databaseProvider,
            dataSourceFactory,
            bandwidthMeter,
            renderersFactory,
            configuration.bufferConfig
        )
    }

    /**
     * Download manager.
     * Responsible for downloading and managing media files.
     */
    val downloadManager: MediaDownloadManager
        get() = downloadManagerImpl

    val downloadService: NotificationCallback
        get() = downloadManagerImpl

    val downloadNotificationFactory: DownloadNotifier
        get() = configuration.downloadSettings.downloadNotificationFactory

    /**
     * Media request handler.
     */
    val requestHandler by lazy { createRequestHandler() }

    /**
     * Creates factory for media renderers.
     * 
     * @param context Application context
     * @return Configured factory for media renderers
     */
    private fun createRenderersFactory(
        context: Context
    ): RenderersFactory {
        return DefaultRenderersFactory(context).j()
    }

    /**
     * Creates data source factory.
     * Configures HTTP client with interceptors; the token interceptor
     * is added only when no key provider is configured.
     * 
     * @return Configured data source factory
     */
    private fun createDataSourceFactory(): androidx.media3.datasource.DataSource.Factory {
        // Configured interceptors come first and AuthTokenInterceptor last. With a keyProvider
        // set, no token interceptor is added, so tokens passed to authTokenStore are not attached
        // by this client.
        val interceptors = mutableListOf<okhttp3.Interceptor>().apply {
            addAll(configuration.interceptors)
            if (configuration.keyProvider == null) {
                add(AuthTokenInterceptor(authTokenStore))
            }
        }.toList()

        // keyProvider goes to the builder only when non-null, and interceptors are added in list
        // order.
        val client = okhttp3.OkHttpClient.Builder()
            .apply { configuration.keyProvider?.let { authenticator(it) } }
            .apply { interceptors.forEach { addInterceptor(it) } }
            .build()

        // The factory is tied to bandwidthMeter, so this is where its lazy builder runs on first use.
        return OkHttpDataSource
            .Factory(client)
            .setTransferListener(bandwidthMeter)
    }

    /**
     * Creates media request handler.
     * Initializes with media storage and download manager.
     * 
     * @return Configured request handler
     */
    private fun createRequestHandler(): MediaSourceFactory {
        return DownloadAwareMediaSourceFactory(
            storage,
            downloadManager
        )
    }

    companion object {
        @Volatile
        private var instance: SyroMexComponents? = null

        /**
         * Gets or initializes application components instance.
         * [syromex.plugin.SyroMexConfiguration.Provider] interface must be implemented.
         * Initialization happens only once on first call.
         * 
         * @param context Application context
         * @return Initialized media core components
         */
        @Synchronized
        fun getInstance(
            context: Context
        ): SyroMexComponents {
            // Configuration comes from the Application object. A context whose application does
            // not implement Provider throws IllegalStateException.
            val configurationProvider = context.applicationContext
            if (configurationProvider !is SyroMexConfiguration.Provider) {
                throw IllegalStateException(
                    "Application must implement SyroMexConfiguration.Provider"
                )
            }
            val configuration = configurationProvider.syroMexConfiguration
            // Configuration is read on every call, but only the first call's value is used; later
            // calls return the existing instance.
            if (instance == null) {
                instance = SyroMexComponents(
                    context.applicationContext,
                    configuration
                )
            }
            return instance!!
        }
    }
}
