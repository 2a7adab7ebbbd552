/*
 * Supplies the notifications the cibo library shows for its service: a plain one when the service
 * starts, and one for an active check-in. In the second, both the tap and the checkout action open
 * HTDActivity with the action_checkout action. The library passes in a Notification.Builder, which
 * is filled in and built here.
 */
package de.norlalin.htd.android.lib.cibo

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.annotation.DrawableRes

import de.norlalin.htd.android.lib.HTDActivity
import de.norlalin.htd.android.lib.R

import net.mentz.cibo.CheckInData
import net.mentz.cibo.Ticket
import net.mentz.cibo.service.ServiceNotificationBuilder

internal class CiboServiceNotificationBuilder : ServiceNotificationBuilder {
    override fun buildServiceStartedNotification(
        context: Context,
        builder: Notification.Builder
    ): Notification {

        @DrawableRes val iconRes = R.drawable.ic_notification_alfa
        val text = context.getString(R.string.lbl_youre_checked_in)

        return builder
            .setSmallIcon(iconRes)
            .setContentTitle("eTarif NRW")
            .setContentText(text)
            .build()
    }

    override fun buildUserCheckedInNotification(
        context: Context,
        checkInData: CheckInData,
        ticket: Ticket,
        builder: Notification.Builder
    ): Notification {

        @DrawableRes val iconRes = R.drawable.ic_notification_alfa

        // The trip-in-progress string, one space, then the check-in stop's name.
        val text = context.getString(R.string.text_trip_in_progress) + " " + checkInData.stop.name

        val notificationIntent = Intent(context, HTDActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP hands the intent to an existing HTDActivity through
        // onNewIntent instead of starting another one on top.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)

        notificationIntent.action = "action_checkout"

        // FLAG_IMMUTABLE exists from API 23, and newer Android versions demand a mutability flag.
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, which serves both the
        // content tap and the checkout action.
        val intent = PendingIntent.getActivity(context, 0,
            notificationIntent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        )
        return builder
            .setSmallIcon(iconRes)
            .setContentTitle("eTarif NRW")
            .setContentText(text)
            .setContentIntent(intent)
            .apply {
                addAction(
                    iconRes,
                    context.getString(R.string.lbl_etariff_checkout), intent
                )
            }
            .build()
    }
}
