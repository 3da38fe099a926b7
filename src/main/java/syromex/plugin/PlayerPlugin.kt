package syromex.plugin

import android.content.Context
import android.os.Build
import android.util.Log
import app.frameplayer.PlatformViewFactory as PlayerViewFactory
import app.plugin.FlutterPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import app.player2.MediaUtils

/** Flutter plugin of the media player */
class PlayerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel

    /** Фабрика для создания платформенных видов видеоплеера */
    private lateinit var frameViewFactory: PlayerViewFactory

    /** Плагин для управления загрузками медиа-контента */
    private val downloadPlugin: DownloadPlugin = DownloadPlugin()


    /**
     * Обработчик подключения плагина к Flutter движку.
     * 
     * Инициализирует:
     * - Валидацию версии медиаядра
     * - Плагин для загрузок
     * - Фабрику платформенных видов
     * - Канал коммуникации с Flutter
     * 
     * @param flutterPluginBinding Привязка к Flutter плагину
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // validate runs first. If reading or verifying version.properties throws, nothing below
        // runs, so no download channels, view factory or player channel are registered.
        validate(flutterPluginBinding.applicationContext)
        downloadPlugin.onAttachedToEngine(flutterPluginBinding)
        frameViewFactory = PlayerViewFactory(flutterPluginBinding.binaryMessenger)
        flutterPluginBinding.platformViewRegistry.registerViewFactory(
            "plugins.frame/flutter_player",
            frameViewFactory
        )
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "frame_player")
        channel.setMethodCallHandler(this)
    }

    /**
     * Обработчик отключения плагина от Flutter движка.
     * 
     * Выполняет очистку ресурсов:
     * - Отключает плагин загрузок
     * - Закрывает канал коммуникации
     * 
     * @param binding Привязка к Flutter плагину
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Download channels are cleared before the player channel.
        downloadPlugin.onDetachedFromEngine(binding)
        channel.setMethodCallHandler(null)
    }

    /**
     * Обработчик вызовов методов из Flutter.
     * 
     * Поддерживаемые методы:
     * - getPlatformVersion: Возвращает версию Android
     * 
     * @param call Вызов метода с параметрами
     * @param result Результат выполнения метода
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "getPlatformVersion") {
            result.success("Android ${Build.VERSION.RELEASE}")
        } else {
            result.notImplemented()
        }
    }

    companion object {
        private val tag = PlayerPlugin::class.simpleName

        /** Attaches a new PlayerPlugin (and through it DownloadPlugin) to [activity]'s engine. */
        fun attach(activity: FlutterActivity) {
            val engine = activity.flutterEngine
            PlayerPlugin().onAttachedToEngine(
                FlutterPlugin.FlutterPluginBinding(
                    activity.applicationContext, engine, engine.dartExecutor, engine.renderer,
                    engine.platformViewRegistry, null, null
                )
            )
        }

        /**
         * Shared by all PlayerPlugin instances in the process, so the check runs once per process,
         * not once per engine.
         */
        private var validated = false

        /**
         * Проверяет версию по файлу version.properties,
         * если проверка ещё не выполнялась
         * 
         * @param context Контекст приложения
         */
        fun validate(context: Context) {
            if (validated) {
                Log.d(tag, "Version already validated, skipping...")
                return
            }
            // use closes the asset stream even when verifyVersion throws. validated is set only
            // after a successful check, so a failed check is retried on the next attach.
            context.assets.open("version.properties").use {
                MediaUtils.verifyVersion(it)
            }
            validated = true
        }
    }
}
