package syromex.plugin

import android.content.Context
import android.os.Build
import android.util.Log
import ec.j_2
import ec.k_2
import playerview.PlayerViewFactory
import app.player2.MediaUtils

/** Flutter plugin of the media player */
class PlayerPlugin : zb.a_2, k_2.c_2 {
    private lateinit var channel: k_2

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
    override fun onAttachedToEngine(flutterPluginBinding: zb.a_2.b_2) {
        // validate runs first. If reading or verifying version.properties throws, nothing below
        // runs, so no download channels, view factory or player channel are registered.
        validate(flutterPluginBinding.a())
        downloadPlugin.onAttachedToEngine(flutterPluginBinding)
        frameViewFactory = PlayerViewFactory(flutterPluginBinding.b())
        flutterPluginBinding.d().a(
            "plugins.frame/flutter_player",
            frameViewFactory
        )
        channel = k_2(flutterPluginBinding.b(), "frame_player")
        channel.e(this)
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
    override fun onDetachedFromEngine(binding: zb.a_2.b_2) {
        // Download channels are cleared before the player channel.
        downloadPlugin.onDetachedFromEngine(binding)
        channel.e(null)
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
    override fun onMethodCall(call: j_2, result: k_2.d_2) {
        if (call.a == "getPlatformVersion") {
            result.a("Android ${Build.VERSION.RELEASE}")
        } else {
            result.c()
        }
    }

    companion object {
        private val tag = PlayerPlugin::class.simpleName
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
