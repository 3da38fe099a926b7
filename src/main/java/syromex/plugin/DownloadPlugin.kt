package syromex.plugin

import android.util.Log
import download.MediaDownloadManager
import download.MediaDownload
import download.MediaDownload.DownloadState
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import token.AuthTokenStore

/**
 * Plugin for managing media downloads in Flutter application.
 *
 * This plugin provides functionality for downloading media to local storage,
 * managing download queue, and controlling download process.
 * Implements FlutterPlugin for integration with Flutter engine.
 */
class DownloadPlugin : app.plugin.FlutterPlugin, MethodChannel.MethodCallHandler {
    /** Channel for communication with Flutter via MethodChannel */
    private lateinit var channel: MethodChannel

    /** Channel for sending download events to Flutter */
    private var eventChannel: EventChannel? = null

    /** Event sink for sending events to Flutter */
    private var eventSink: EventChannel.EventSink? = null

    /** Stream handler of eventChannel, kept so that onDetachedFromEngine can cancel it */
    private val eventListener = DownloadEventListener()

    /** Download manager for performing downloads */
    private var downloadManager: MediaDownloadManager? = null

    /** Token storage for authentication */
    private var authTokenStore: AuthTokenStore? = null

    /**
     * Channels are registered before the components lookup, so if that lookup throws, both
     * channels still answer and every handler below sees a null downloadManager and
     * authTokenStore.
     */
    override fun onAttachedToEngine(binding: app.plugin.FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "media_core/download")
        channel.setMethodCallHandler(this)

        eventChannel = EventChannel(
            binding.binaryMessenger, "media_core/download/events"
        )
        eventChannel?.setStreamHandler(eventListener)

        val context = binding.applicationContext
        try {
            val components = SyroMexComponents.getInstance(context)
            downloadManager = components.downloadManager
            authTokenStore = components.authTokenStore
        } catch (e: Exception) {
            Log.e("SyroMex", "Initialization error: ${e.message}")
        }
    }

    /**
     * Clears both handlers set in onAttachedToEngine and cancels the event stream, so the download
     * manager lets go of its listener; downloadManager and authTokenStore keep their references.
     */
    override fun onDetachedFromEngine(binding: app.plugin.FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannel?.setStreamHandler(null)
        eventListener.onCancel(null)
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // Dispatch is by method name; any name not listed here goes to result.notImplemented().
        when (call.method) {
            "startDownload" -> startDownload(call, result)
            "stopDownload" -> stopDownload(call, result)
            "findDownload" -> findDownload(call, result)
            "getDownloads" -> getDownloads(result)
            "pauseDownloads" -> pauseDownloads(result)
            "resumeDownloads" -> resumeDownloads(result)
            "isPaused" -> isPaused(result)
            "setAuthToken" -> setAuthToken(call, result)
            "start" -> start(result)
            else -> result.notImplemented()
        }
    }

    /**
     * Find download by URL.
     *
     * Searches for download information in manager
     * by specified media URL.
     *
     * @param call Flutter method call
     * @param result Result callback
     */
    private fun findDownload(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        val url = call.argument<String>("url")
        // A missing "url" is rejected before the manager is touched.
        if (url == null) {
            result.error("URL is required", null, null)
            return
        }

        val download = downloadManager?.getDownload(url)
        // Sends null both when no download matches and when downloadManager is null; otherwise the
        // map from downloadToMap.
        result.success(download?.let { downloadToMap(it) })
    }

    /**
     * Resume download of all items.
     *
     * Resumes all paused downloads.
     *
     * @param result Result callback
     */
    private fun resumeDownloads(result: MethodChannel.Result) {
        downloadManager?.resumeDownloads()
        result.success(null)
    }

    /**
     * Pause download of all items.
     *
     * Pauses download of all active downloads.
     *
     * @param result Result callback
     */
    private fun pauseDownloads(result: MethodChannel.Result) {
        downloadManager?.pauseDownloads()
        result.success(null)
    }

    /**
     * Check if download manager is paused.
     *
     * Returns true if all downloads are paused.
     *
     * @param result Result callback with pause status
     */
    private fun isPaused(result: MethodChannel.Result) {
        // Reports false when downloadManager is null.
        val isPaused = downloadManager?.isPaused() ?: false
        result.success(isPaused)
    }

    /**
     * Get list of all downloads.
     *
     * Returns list of maps with information about all downloads.
     *
     * @param result Result callback with download list
     */
    private fun getDownloads(result: MethodChannel.Result) {
        // downloads is null, not an empty list, when downloadManager is null.
        val downloads = downloadManager?.getDownloads()?.map { download ->
            downloadToMap(download)
        }
        result.success(downloads)
    }

    /**
     * Start download of media.
     *
     * Begins download of media content by specified URL.
     *
     * @param call Flutter method call
     * @param result Result callback
     */
    private fun startDownload(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        val url = call.argument<String>("url")
        if (url == null) {
            result.error("URL is required", null, null)
            return
        }
        downloadManager?.startDownload(
            url = url
        )
        // Success is answered as soon as startDownload returns; it does not mean the download has
        // finished.
        result.success(null)
    }

    /**
     * Stop download.
     *
     * Stops active download by specified media URL.
     *
     * @param call Flutter method call
     * @param result Result callback
     */
    private fun stopDownload(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        val url = call.argument<String>("url")
        if (url == null) {
            result.error("URL is required", null, null)
            return
        }
        downloadManager?.stopDownload(url)
        result.success(null)
    }

    /**
     * Set authentication token for downloads.
     *
     * Passes the token to the authentication token storage.
     *
     * @param call Flutter method call
     * @param result Result callback
     */
    private fun setAuthToken(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        val token = call.argument<String>("token")
        if (token == null) {
            result.error("TOKEN_REQUIRED", "Token is required", null)
            return
        }
        // This is the same store instance that SyroMexComponents hands to AuthTokenInterceptor,
        // which is only installed when no keyProvider is configured.
        authTokenStore?.setToken(token)
        result.success(null)
    }

    /**
     * Start download manager.
     *
     * @param result Result callback
     */
    private fun start(result: MethodChannel.Result) {
        // result is answered exactly once: with null on success, or with START_ERROR and the
        // exception message as details if start() throws.
        try {
            downloadManager?.start()
            result.success(null)
        } catch (e: Exception) {
            result.error(
                "START_ERROR",
                "Failed to start download manager",
                e.message
            )
        }
    }

    /**
     * Convert download object to map for sending over the channel.
     *
     * @param download Download object to convert
     * @return Map with download data
     */
    fun downloadToMap(download: MediaDownload): Map<String, Any?> {
        // The when has no else branch, so a new DownloadState value fails to compile here until it
        // gets a string. These strings are the state values sent over both the method and event
        // channels.
        return mapOf(
            "url" to download.url,
            "state" to when (download.state) {
                DownloadState.QUEUED -> "queued"
                DownloadState.STOPPED -> "stopped"
                DownloadState.DOWNLOADING -> "downloading"
                DownloadState.COMPLETED -> "completed"
                DownloadState.FAILED -> "failed"
                DownloadState.REMOVING -> "removing"
                DownloadState.RESTARTING -> "restarting"
            },
            "percentDownloaded" to download.percentDownloaded,
            "bytesDownloaded" to download.bytesDownloaded
        )
    }

    /**
     * Event listener for downloads.
     *
     * Implements EventChannel.StreamHandler to send events
     * about download state changes to Flutter.
     */
    inner class DownloadEventListener : EventChannel.StreamHandler {
        /** Download state listener */
        private val stateListener = DownloadStateListener()

        /**
         * Called on subscription. The sink is stored before the listener is added, so the first
         * callback already has somewhere to send.
         */
        override fun onListen(
            arguments: Any?,
            events: EventChannel.EventSink?
        ) {
            eventSink = events
            downloadManager?.addListener(stateListener)
        }

        /**
         * On cancel the sink is cleared and the same stateListener instance is removed, so
         * removeListener matches what was added.
         */
        override fun onCancel(arguments: Any?) {
            eventSink = null
            downloadManager?.removeListener(stateListener)
        }

        /**
         * Download state change listener.
         *
         * Implements DownloadManager.Listener for processing
         * updates and sending them to Flutter via event channel.
         */
        inner class DownloadStateListener : MediaDownloadManager.MediaDownloadListener {
            /**
             * Every event is a map with a "type" key; eventSink?. drops events raised while nobody
             * is subscribed.
             */
            override fun onWaitingForRequirementsChanged(isWaiting: Boolean) {
                eventSink?.success(
                    mapOf(
                        "type" to "waitingForRequirementsChanged",
                        "waitingForRequirements" to isWaiting
                    )
                )
            }

            override fun onDownloadsPausedChanged(isPaused: Boolean) {
                eventSink?.success(
                    mapOf(
                        "type" to "pausedChanged",
                        "paused" to isPaused
                    )
                )
            }

            /**
             * Only the message is sent, and it is null when the Throwable has none.
             */
            override fun onError(error: Throwable) {
                eventSink?.success(
                    mapOf(
                        "type" to "error",
                        "error" to error.message
                    )
                )
            }

            override fun onDownloadChanged(download: MediaDownload, finalException: Exception?) {
                eventSink?.success(
                    mapOf(
                        "type" to "changed",
                        "download" to downloadToMap(download),
                        "error" to finalException?.message
                    )
                )
            }

            override fun onDownloadRemoved(download: MediaDownload) {
                eventSink?.success(
                    mapOf(
                        "type" to "removed",
                        "download" to downloadToMap(download)
                    )
                )
            }

            override fun onIdle() {
                eventSink?.success(
                    mapOf("type" to "idle")
                )
            }
        }
    }
}
