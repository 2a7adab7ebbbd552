package de.norlalin.htd.android.lib.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;

/**
 * Class for informing user about a currently purchased ticket.
 */
public class NotificationHandler {

    public static String tag = "NotificationHandler";

    /**
     * instance Object
     */
    public static NotificationHandler instance = null;
    /**
     * current context
     */
    public Context context;

    /**
     * Constructor
     *
     * @param context given context
     */
    public NotificationHandler(final Context context) {
        this.context = context;
    }

    /**
     * Returns an instance of NotificationHandler
     *
     * @param context current context
     * @return NotificationHandler
     */
    public static NotificationHandler getInstance(final Context context) {
        if (instance == null) {
            instance = new NotificationHandler(context);
        }
        return instance;
    }

    public void refreshNotifications(String strTicker) {
        updateTicketNotification(strTicker);
        updateMessageNotification(strTicker);
    }

    /**
     * method for updating ticket notification
     *
     * @param strTicker Text in the status bar when first showing up.
     */
    public void updateTicketNotification(final String strTicker) {
        final Bundle bundle = new Bundle();
        String strText = "";
        int nNum = 0;

        final SharedPreferences pref = AppPrefs.getPreferences();
        SharedPreferences.Editor editor = pref.edit();
        int nNumOld = pref.getInt("NOTI_NUM_ACTIVE_TICKETS", -1);
        if (nNumOld == -1) {
            editor.putInt("NOTI_NUM_ACTIVE_TICKETS", 0);
            editor.commit();
        }

        final HandyTicketDatabase bConn = HandyTicketDatabase.getInstance(context);
        nNum = bConn.getBarcodeRowIds().size();
        editor.putInt("NOTI_NUM_ACTIVE_TICKETS", nNum);
        editor.commit();

        if (nNum == 1) {
            strText = context.getString(R.string.notify_ein_ticket);
        } else if (nNum > 0) {
            strText = nNum + " " + context.getString(R.string.notify_aktuelle_tickets);
        }
        if (nNum > 0) {
            bundle.putString("url", ServerUrls.getDataportalUrl());
            bundle.putInt("startWithFragment", 2);

            postNotification(strTicker, bundle, strText, 19690206);
        } else {
            cancelTicketNotification();
        }
    }

    public void cancelTicketNotification() {
        final NotificationManager mManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (mManager != null) {
            mManager.cancel(19690206);
        }
    }

    public void cancelCheckoutNotification() {
        final NotificationManager mManager = (NotificationManager) AppContext.getApplication().
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (mManager != null) {
            mManager.cancel(19035306);
        }
    }

    public void updateMessageNotification(final String strTicker) {
        final Bundle bundle = new Bundle();
        String strText = "";
        int nNum = 0;

        final SharedPreferences pref = AppPrefs.getPreferences();
        SharedPreferences.Editor editor = pref.edit();
        int nNumOld = pref
                .getInt("NOTI_NUM_UNREAD_MESSAGES", -1);
        if (nNumOld == -1) {
            editor.putInt("NOTI_NUM_UNREAD_MESSAGES", 0);
            editor.commit();
        }

        HandyTicketDatabase dbconn = HandyTicketDatabase.getInstance(context);
        nNum = dbconn.getMessages(true).size();
        editor.putInt("NOTI_NUM_UNREAD_MESSAGES", nNum);
        editor.commit();

        if (nNum == 1) {
            strText = context.getString(R.string.notify_eine_nachricht);
        } else if (nNum > 0) {
            strText = nNum + " " + context.getString(R.string.notify_nachrichten);
        }
        if (nNum > 0) {
            bundle.putString("url", ServerUrls.getDataportalUrl());
            bundle.putInt("startWithFragment", 6);
            postNotification(strTicker, bundle, strText, 19023406);
        } else {
            cancelMessageNotification();
        }
    }

    public void cancelMessageNotification() {
        final NotificationManager mManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (mManager != null) {
            mManager.cancel(19023406);
        }
    }

    public final void postNotification(final String strTicker, final Bundle bundle,
                                       final String strText, int nBarcode) {
        final String strNotificationChannel = "HTD";
        final NotificationManager mManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (mManager == null)
            return;

        // channelID and channelName
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel mChannel = new NotificationChannel(strNotificationChannel,
                    strNotificationChannel,
                    NotificationManager.IMPORTANCE_DEFAULT);
            mManager.createNotificationChannel(mChannel);
        }

        Intent intent = new Intent(context.getApplicationContext(), HTDActivity.class);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = flag | PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(context, nBarcode, intent, flag);

        NotificationCompat.Builder nBuilder =
                new NotificationCompat.Builder(context, strNotificationChannel)
                        .setTicker(strTicker)
                        .setSmallIcon(R.drawable.ic_notification_alfa)
                        .setContentTitle(context.getString(R.string.title_HT))
                        .setContentText(strText)
                        .setWhen(System.currentTimeMillis())
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel =
                    new NotificationChannel(strNotificationChannel, strNotificationChannel, importance);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Notification notification = nBuilder.build();
        notification.flags = flag | notification.flags;
        mManager.notify(nBarcode, notification);
        LogHelper.debug(tag, "updated19690206");
    }

    /**
     * Anzeige einer Checkout-Benachrichtigung in der Statusbar
     *
     * @param blnForce true force checkout
     */
    public void showCheckoutNotification(boolean blnForce) {

        final String strNotificationChannel = "HTD";
        final Context context = AppContext.getApplication();
        final NotificationManager mManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);

        if (mManager == null)
            return;

        // channelID and channelName
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel mChannel = new NotificationChannel(strNotificationChannel,
                    strNotificationChannel,
                    NotificationManager.IMPORTANCE_DEFAULT);
            mManager.createNotificationChannel(mChannel);
        }

        final int iconResourceID = R.drawable.ic_notification_alfa;

        Intent resultIntent = new Intent(context, HTDActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        String strText;
        if (blnForce) {
            strText = context.getString(R.string.text_cibo_force_short);
            resultIntent.setAction("action_show_checkout");
        } else {
            strText = context.getString(R.string.text_cibo_suggested_checkout_short);
            resultIntent.setAction("action_suggest_checkout");
        }

        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = flag | PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, flag);

        NotificationCompat.Builder nBuilder =
                new NotificationCompat.Builder(context, strNotificationChannel)
                        .setTicker("eTarif NRW")
                        .setSmallIcon(iconResourceID)
                        .setContentTitle("eTarif NRW")
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setContentText(strText)
                        .setContentIntent(resultPendingIntent);

        nBuilder.addAction(iconResourceID, context.getString(R.string.lbl_more),
                resultPendingIntent);

        Notification notification = nBuilder.build();
        notification.flags |= PendingIntent.FLAG_UPDATE_CURRENT;
        mManager.notify(19035306, notification);
    }

    /**
     * Method for cancel every notification.
     */
    public void cancelAllNotifications() {
        final NotificationManager mManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (mManager != null) {
            mManager.cancel(19023406);
            mManager.cancel(19690206);
            mManager.cancel(19035306);
        }
    }
}
