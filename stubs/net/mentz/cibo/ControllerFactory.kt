// Stand-in for net.mentz.cibo.ControllerFactory of the check-in/be-out SDK (served nowhere):
// creates the controller and holds the app's notification builder and the logging switch.
package net.mentz.cibo

import android.content.Context
import android.util.Log
import net.mentz.cibo.service.ServiceNotificationBuilder

object ControllerFactory {
    internal var serviceNotificationBuilder: ServiceNotificationBuilder? = null
    private var consoleLogging = false

    /** A controller for the given region and product line; the backend url is kept for logging only. */
    fun create(region: String, product: String, url: String, context: Context, delegate: Controller.Delegate): Controller {
        if (consoleLogging) Log.d("cibo", "create $region/$product at $url")
        return Controller(context.applicationContext ?: context, delegate)
    }

    fun setServiceNotificationBuilder(builder: ServiceNotificationBuilder) {
        serviceNotificationBuilder = builder
    }

    fun setConsoleLoggingEnabled(enabled: Boolean) {
        consoleLogging = enabled
    }
}
