/*
 * Receives the callbacks of the controller created in CheckInManager. Check-in, check-out and
 * failures are logged through LogHelper.error, even when they succeed. A check-out stores its
 * check-in and check-out data on CheckInManager. A displayed notification is stored there too and
 * shown through NotificationHandler, so checkOutFromNotification can later check out at its stop.
 */
package de.norlalin.htd.android.lib.cibo

import de.norlalin.htd.android.lib.util.LogHelper
import de.norlalin.htd.android.lib.util.NotificationHandler
import de.norlalin.htd.android.lib.util.AppContext

import net.mentz.cibo.CheckInData
import net.mentz.cibo.CheckOutData
import net.mentz.cibo.Controller
import net.mentz.cibo.Error
import net.mentz.cibo.Notification
import net.mentz.cibo.Ticket

/**
 * Controller delegate that logs the callbacks and stores check-out and notification data
 */
class LoggingDelegate : Controller.Delegate {

    /**
     * Login and logout events are not acted on.
     */
    override fun onDidLogin() {

    }

    override fun onDidLogout() {

    }

    override fun onLoginFailed(error: Error) {
        LogHelper.error("Ee", "onLoginFailed: ${error.message}")
    }

    override fun onDidCheckIn(forRequest: CheckInData, ticket: Ticket) {
        LogHelper.error("CM", "onDidCheckIn: ")
    }

    override fun onDidCheckOut(data: CheckOutData, checkInData: CheckInData) {
        LogHelper.error("CM", "checkOut: ")

        CheckInManager.checkInData = checkInData
        CheckInManager.checkOutData = data
    }

    override fun onDisplayNotification(notification: Notification) {
        // Stored before it is shown, so a checkout started from the notification finds its stop.
        // The handler is told whether this was a forced check-out.
        CheckInManager.notification = notification

        NotificationHandler.getInstance(AppContext.getApplication()).showCheckoutNotification(notification.isForcedCheckOut)
        LogHelper.error("Ee", "onDisplayNotification: ${notification.toJson()}")
    }

    override fun onCheckInFailed(error: Error) {
        LogHelper.error("Ee", "onCheckInFailed: ${error.message}")
    }

    override fun onCheckOutFailed(error: Error) {
        LogHelper.error("Ee", "onCheckOutFailed: ${error.message}")
    }

}
