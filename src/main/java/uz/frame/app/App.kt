/*
 * Supplies the plugin's configuration, building a new one from this application on every access.
 */
package uz.frame.app

import android.app.Application
import syromex.plugin.SyroMexConfiguration

class App : Application(), SyroMexConfiguration.Provider {
    override val syroMexConfiguration: SyroMexConfiguration
        get() = SyroMexConfiguration.Builder(this).build()
}
