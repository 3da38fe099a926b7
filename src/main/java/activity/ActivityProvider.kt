/*
 * Keeps a weak reference to the most recently resumed activity for the whole process, through one
 * shared instance. provide() registers the instance as activity lifecycle callbacks on the
 * Application. It must run before the first activity resumes, or getCurrentActivity() stays null
 * until the next resume. Resume sets the reference and destroy clears it. The weak reference never
 * keeps a finished activity from being collected.
 */
package activity

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Knows the resumed activity of the process. MediaInitProvider hands it the context at process
 * start; from then on it follows the Application's activity lifecycle callbacks.
 */
class ActivityProvider private constructor() : Application.ActivityLifecycleCallbacks {
    private var current: WeakReference<Activity>? = null

    fun provide(context: Context) {
        // Throws ClassCastException when the application context is not an Application.
        val application = context.applicationContext as Application
        application.registerActivityLifecycleCallbacks(this)
    }

    /** The last resumed activity, until it is destroyed. */
    fun getCurrentActivity(): Activity? = current?.get()

    override fun onActivityResumed(activity: Activity) {
        current = WeakReference(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // The identity check keeps a newer activity in place. For example, A resumes, then B
        // resumes, then A is destroyed: current still points to B.
        if (current?.get() === activity) current = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    companion object {
        /**
         * Created eagerly with the companion object, so getInstance() always returns this same
         * object.
         */
        private val instance = ActivityProvider()

        @JvmStatic
        fun getInstance(): ActivityProvider = instance
    }
}
