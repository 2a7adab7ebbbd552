// Stand-in for net.mentz.cibo.service.ServiceNotificationBuilder of the check-in/be-out SDK
// (served nowhere): the app supplies the notifications the SDK shows while a trip runs.
package net.mentz.cibo.service

import android.app.Notification
import android.content.Context
import net.mentz.cibo.CheckInData
import net.mentz.cibo.Ticket

interface ServiceNotificationBuilder {
    fun buildServiceStartedNotification(context: Context, builder: Notification.Builder): Notification

    fun buildUserCheckedInNotification(
        context: Context,
        checkInData: CheckInData,
        ticket: Ticket,
        builder: Notification.Builder
    ): Notification
}
