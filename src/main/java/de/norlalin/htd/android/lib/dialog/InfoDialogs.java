/*
 * Builds and shows informational dialogs. Most start from createInfoBuilder, which presets only
 * the info icon, then add a title, message, optional positive or negative label and a listener
 * before handing the DialogModel to DialogFactory's OK, cancel or content dialog. The nested
 * ControlDialogs shows a control notice built from a code derived from the device id and ticket
 * id, and SachsenInfoDialogs wraps a custom view in a plain AlertDialog. Other methods use
 * AlertDialog.Builder directly: for a web view shown only after its page loads, for a terms
 * checkbox that records consent in AppPrefs, or for HTML messages. Methods that return the dialog
 * let callers keep a reference to it.
 */
package de.norlalin.htd.android.lib.dialog;

import static de.norlalin.htd.android.lib.dialog.DialogFactory.showCancelDialog;
import static de.norlalin.htd.android.lib.dialog.DialogFactory.showContentDialog;
import static de.norlalin.htd.android.lib.dialog.DialogFactory.showOkDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.api.ServerUrls.FirebaseUrls;
import de.norlalin.htd.android.lib.callback.AgbCallback;
import de.norlalin.htd.android.lib.dbobj.Ticket2;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;
import de.norlalin.htd.android.lib.dialog.model.DialogModel.DialogModelBuilder;
import de.norlalin.htd.android.lib.dialog.util.DialogUtils;
import de.norlalin.htd.android.lib.kvp.KvpRegion;
import de.norlalin.htd.android.lib.sachsen.model.Ticket;
import de.norlalin.htd.android.lib.sachsen.ui.SachsenInfoDialogView;
import de.norlalin.htd.android.lib.ui.view.base.WebViewScaledSize;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.HtmlUtils;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.sys4.lib.Md5Digest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dialogs that show information to the user.
 */
public final class InfoDialogs {

    /**
     * Groups the control-notice dialog with the code computation it displays. Both are static and
     * keep no state.
     */
    public static final class ControlDialogs {

        /**
         * Shows the control notice for a ticket.
         *
         * @param context The context that opens the dialog.
         * @param ticket The ticket for which control should be shown.
         */
        public static AlertDialog showControlNotice(Context context, Ticket2 ticket) {
            // The control code always comes first, and a valid room number is appended after a
            // blank line.
            String controlText = computeControlId(context, ticket.getTicketId());
            String roomNumber = ticket.getRoomNumber();
            if (StringUtils.isValid(roomNumber)) {
                controlText += "\n\n" + roomNumber;
            }
            // createBuilder supplies the info icon, the control-notice title is set here, and no
            // listener is attached.
            DialogModel dialogModel = createBuilder()
                    .setTitleRes(R.string.title_kontroll_hinweis)
                    .setMessage(controlText)
                    .build();
            return DialogFactory.showOkDialog(context, dialogModel);
        }

        /**
         * Computes the MNO validation code of at least 16 digits from the device id and the ticket id.
         *
         * @param context  Context
         * @param ticketId Ticket Id
         * @return String MNO Validation Code
         */
        public static String computeControlId(Context context, String ticketId) {
            StringBuilder sb = new StringBuilder();

            DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
            String deviceId = deviceInfo.getDeviceId();
            // The MD5 input is the device id and ticket id joined by a dot, so the same device id
            // and ticket id always yield the same code, while another ticket gives another digest.
            Md5Digest md5 = new Md5Digest(deviceId + "." + ticketId);
            byte[] md5bytes = md5.getDigest();
            // Multiplies the first seven digest bytes as signed Java bytes (-128 to 127). The
            // product's magnitude is at most 128^7 = 2^49, so it fits in a long, and any zero byte
            // makes the whole result 0.
            long result = 1;
            for (int i = 0; i < 7; i++) {
                result *= md5bytes[i];
            }
            // The product is negative when an odd number of the bytes are negative; the absolute
            // value leaves only digits.
            result = Math.abs(result);

            sb.append(result);
            // Pads by appending "0" and then doubling the builder onto itself. Since the product
            // has at most 15 digits (2^49 is 562949953421312), the loop always runs at least once.
            // For example, "12345" becomes "123450", then "123450123450" (12 chars), then
            // "1234501234500", and finally a 26-char code; a result of 0 grows to 22 zeros.
            while (sb.length() < 16) {
                sb.append("0");
                sb.append(sb);
            }
            // The full code is written to the log under the HtdDialog tag each time it is
            // computed.
            LogHelper.info("HtdDialog", "MD5 für MNO-Billing: " + sb.toString());
            return sb.toString();
        }

    }

    /**
     * Alias for createInfoBuilder used by ControlDialogs; the builder carries only the info icon.
     */
    public static DialogModelBuilder createBuilder() {
        return createInfoBuilder();
    }

    /**
     * A blank title is replaced by the generic information title. This shows an OK dialog, whereas
     * createTitledDialog builds the same model but shows a content dialog.
     */
    public static AlertDialog createTitledInfoDialog(Context context, String title,
                                                     String message, DefaultDialogListener listener) {
        DialogModel model = createInfoBuilder()
                .setTitle(StringUtils.isBlank(title) ? context.getString(R.string.title_Informations) : title)
                .setMessage(message)
                .setListener(listener)
                .build();
        return showOkDialog(context, model);
    }

    /**
     * Passes an empty title, so the generic information title is used.
     */
    public static void showInfoWithAction(Context context, String message, DefaultDialogListener listener) {
        createTitledInfoDialog(context, "", message, listener);
    }

    public static void showDeleteConfirm(Context context, DefaultDialogListener listener) {
        // Sets a delete label on the positive button and passes the listener on to the content
        // dialog.
        DialogModel model = createInfoBuilder()
                .setTitleRes(R.string.title_Informations)
                .setMessageRes(R.string.msg_delete_payment_confirm)
                .setPositiveRes(R.string.polish_command_delete)
                .setListener(listener)
                .build();
        showContentDialog(context, model);
    }

    public static void showNightTimetable(Context context, DefaultDialogListener listener) {
        DialogModel model = createInfoBuilder()
                .setTitleRes(R.string.title_open_night_timetable)
                .setMessageRes(R.string.msg_open_night_timetable)
                .setListener(listener)
                .build();
        showContentDialog(context, model);
    }

    public static void showHtRegionInfo(Context context, DefaultDialogListener listener) {
        DialogModel model = createInfoBuilder()
                .setTitleRes(R.string.title_HT)
                .setMessageRes(R.string.app_info_no_region)
                .setListener(listener)
                .build();
        showOkDialog(context, model);
    }

    public static void showPaymentDeleted(Context context, DefaultDialogListener listener) {
        DialogModel model = createInfoBuilder()
                .setTitleRes(R.string.title_Informations)
                .setMessageRes(R.string.msg_payment_deleted)
                .setListener(listener)
                .build();
        showOkDialog(context, model);
    }

    public static void showMustBeLoggedIn(Context context) {
        DialogModel model = createInfoBuilder()
                .setTitleRes(R.string.title_Informations)
                .setMessageRes(R.string.ent_must_be_loggedin)
                .build();
        showOkDialog(context, model);
    }

    public static void showSaveSettingsAsk(Context context, DefaultDialogListener listener) {
        DialogModel model = createInfoBuilder()
                .setTitleRes(R.string.title_Informations)
                .setMessageRes(R.string.ask_save_settings)
                .setListener(listener).build();
        showContentDialog(context, model);
    }

    public static void showRegisterSuccess(Context context, DefaultDialogListener listener) {
        DialogModel model = createInfoBuilder()
                .setTitleRes(R.string.title_Informations)
                .setMessageRes(R.string.msg_register_success)
                .setListener(listener).build();
        showOkDialog(context, model);
    }

    public static void showPinPerSms(Context context, DefaultDialogListener listener) {
        DialogModel model = createInfoBuilder()
                .setTitleRes(R.string.title_Informations)
                .setMessageRes(R.string.info_pin_per_sms)
                .setListener(listener)
                .build();
        showOkDialog(context, model);
    }

    public static AlertDialog createTitledDialog(Context context, String title, String message,
                                                 DefaultDialogListener listener) {
        DialogModel model = createInfoBuilder()
                .setTitle(StringUtils.isBlank(title) ? context.getString(R.string.title_Informations) : title)
                .setMessage(message)
                .setListener(listener).build();
        return showContentDialog(context, model);
    }

    public static void showDeleteMenuConfirm(Context context, DefaultDialogListener listener) {
        DialogModel model = createInfoBuilder()
                .setTitleRes(R.string.menu_DatenLoeschen)
                .setMessageRes(R.string.msg_DatenLoeschen)
                .setListener(listener)
                .build();
        showContentDialog(context, model);
    }

    public static void showPinSaveExit(Context context, DefaultDialogListener listener) {
        DialogModel model = createInfoBuilder()
                .setTitleRes(R.string.menu_PinSpeichern)
                .setMessageRes(R.string.msg_PinSpeichernBeenden)
                .setListener(listener)
                .build();
        showContentDialog(context, model);
    }

    /**
     * Shows a scaled web view dialog once the page is loaded.
     *
     * @param context The context of calling activity.
     */
    public static void showWebInfo(Context context) {
        // The page starts loading first, and the created dialog is shown only from the
        // page-finished callback, so it never appears before the page has loaded. It has no title,
        // and its only button closes it.
        final WebViewScaledSize webView = new WebViewScaledSize(context);
        webView.loadScaledUrl(FirebaseUrls.getPaymentInfoUrl());
        Builder builder = new Builder(context, R.style.CustomDialogTheme)
                .setView(webView)
                .setNegativeButton(R.string.lbl_close, null);
        final AlertDialog dialog = builder.create();
        webView.setWebClient(new WebViewScaledSize.PageFinishedListener() {
            @Override
            public void onPageFinished() {
                dialog.show();
            }
        });
    }

    public static void showControlMedium(Context context) {
        showOkDialog(context, createInfoBuilder()
                .setTitleRes(R.string.title_Informations)
                .setMessageRes(R.string.types_of_kontrol_medium).build());
    }

    /**
     * Shows a custom info view in a non-cancelable dialog whose only button dismisses it.
     */
    public static final class SachsenInfoDialogs {

        public static void showSachsenInfo(final Context context) {
            Builder builder = new Builder(context);
            SachsenInfoDialogView sachsenInfoDialogView = new SachsenInfoDialogView(context);

            OnClickListener okListener = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };

            builder.setPositiveButton(android.R.string.ok, okListener)
                    .setView(sachsenInfoDialogView)
                    .setCancelable(false);

            // builder.show() creates and shows the dialog in one step. The buttons are tinted
            // afterwards because AlertDialog buttons exist only once the dialog is shown.
            AlertDialog dialog = builder.show();
            DialogUtils.tintButtons(context, dialog);
        }
    }

    /**
     * Shows the region is not supported message.
     *
     * @param context The context of calling activity.
     */
    public static void showNoRegion(Context context) {
        showCancelDialog(context, createInfoBuilder()
                .setTitleRes(R.string.noRegionFoundTitle)
                .setMessageRes(R.string.noRegionFound)
                .build());
    }

    /**
     * Returns the shown OK dialog, titled with the version label and carrying the caller's
     * message.
     */
    public static AlertDialog createVersionDialog(Context context, String message) {
        return showOkDialog(context, createInfoBuilder()
                .setTitle(context.getString(R.string.lbl_VerInfo))
                .setMessage(message).build());
    }

    public static void showCouponInvalid(Context context) {
        showOkDialog(context, createInfoBuilder()
                .setTitleRes(R.string.title_coupon_invalid_value_added)
                .setMessageRes(R.string.msg_coupon_invalid_value_added).build());
    }

    /**
     * Show dialog that file has to be attached.
     *
     * @param context the context of calling activity.
     */
    public static void showAttachFile(Context context) {
        showOkDialog(context, createInfoBuilder()
                .setTitleRes(R.string.title_Informations)
                .setMessageRes(R.string.ent_please_attach_file).build());
    }

    /**
     * Same as createInfoDialogWithAction with no listener.
     */
    public static AlertDialog createInfoDialog(Context context, String message) {
        return createInfoDialogWithAction(context, message, null);
    }

    public static AlertDialog createInfoDialogWithAction(Context context, String message, DefaultDialogListener listener) {
        DialogModel model = createInfoBuilder()
                .setTitle(context.getString(R.string.title_Informations))
                .setMessage(message)
                .setListener(listener)
                .build();
        return showContentDialog(context, model);
    }

    public static void showBalanceInfo(Context context, String message, DefaultDialogListener listener) {
        DialogModel model = createInfoBuilder()
                .setTitleRes(R.string.menu_Kontostand)
                .setMessage(message)
                .setListener(listener)
                .build();
        showOkDialog(context, model);
    }

    /**
     * Declared to return the base Dialog, though the value is the dialog returned by showOkDialog.
     */
    public static Dialog createTokenDialog(Context context) {
        DialogModel model = createInfoBuilder()
                .setTitleRes(R.string.title_assign_token)
                .setMessageRes(R.string.lbl_read_token_hint)
                .build();
        return showOkDialog(context, model);
    }

    /**
     * Show dialog that only max. 5 files can be attached.
     *
     * @param context the context of calling activity.
     */
    public static void showFileLimit(Context context) {
        showOkDialog(context, createInfoBuilder()
                .setTitleRes(R.string.title_Informations)
                .setMessageRes(R.string.ent_5_files_allowed).build());
    }

    /**
     * Both CiBo dialogs use the content dialog with a custom positive label. The suggested variant
     * also sets a "no" negative label; this forced one does not.
     */
    public static void showCiboForceCheckout(Context context,
                                             final DefaultDialogListener listener) {
        DialogModel model = InfoDialogs.createInfoBuilder()
                .setTitleRes(R.string.lbl_cibo_nrw)
                .setMessageRes(R.string.text_cibo_force_checkout)
                .setPositiveRes(R.string.lbl_cibo_to_details)
                .setListener(listener)
                .build();
        showContentDialog(context, model);
    }

    public static void showCiboSuggestedCheckout(Context context,
                                                 final DefaultDialogListener listener) {
        DialogModel model = InfoDialogs.createInfoBuilder()
                .setTitleRes(R.string.lbl_cibo_nrw)
                .setMessageRes(R.string.text_cibo_suggested_checkout)
                .setPositiveRes(R.string.lbl_cibo_suggested_to_details)
                .setNegativeRes(R.string.no)
                .setListener(listener)
                .build();
        showContentDialog(context, model);
    }

    /**
     * The checkbox is the dialog's view and the dialog is not cancelable, so only OK closes it. On
     * OK the consent flag is stored only when the box is checked, while a non-null callback always
     * receives the checked state, true or false.
     */
    public static void showCiboAgb(Context context, final AgbCallback callback) {
        final CheckBox checkBox = new CheckBox(context);
        checkBox.setText(R.string.cibo_accept_agb);
        String tariffName = KvpRegion.getEezyTariffName();
        // The tariff name from KvpRegion fills the resource's format placeholder, and the result
        // is parsed as HTML for the message.
        String message = context.getString(R.string.cibo_terms_message, tariffName);

        int padding = context.getResources().getDimensionPixelSize(R.dimen.dialog_horizontal_middle_margin);
        AlertDialog dialog = new Builder(context)
                .setCancelable(false)
                .setTitle(R.string.title_Informations)
                .setMessage(HtmlUtils.fromHtml(message))
                .setView(checkBox, padding, padding, padding, 0)
                .setPositiveButton(R.string.polish_command_ok, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (checkBox.isChecked()) {
                            AppPrefs.setCiboAgbConfirmed();
                        }
                        if (callback != null) {
                            callback.onResult(checkBox.isChecked());
                        }
                    }
                }).show();
        // Runs on the already shown dialog so that links in the HTML message can react to taps.
        DialogUtils.enableLinkMovement(dialog);
    }

    /**
     * Base for the info models built in this class. Only the info icon is preset, so each caller
     * sets its own title.
     */
    public static DialogModelBuilder createInfoBuilder() {
        return new DialogModelBuilder().setIconRes(R.drawable.ic_dialog_info);
    }

    /**
     * Shows the hints and tariff infos of the given tickets.
     *
     * @param context  The context that opens the dialog.
     * @param tickets  List of Ticket to show.
     */
    public static AlertDialog showTicketList(Context context, List<Ticket> tickets) {
        // Keyed by display text, so two tickets with the same display text leave only the last
        // one's hint and tariff info. An empty list yields an empty message.
        Map<String, String> tariffInfoMap = new HashMap<>();
        if (tickets.size() > 0) {
            for (Ticket ticket : tickets) {
                tariffInfoMap.put(ticket.getDisplayText(), ticket.getHintText() + ticket.getTariffInfo());
            }
        }

        StringBuilder dialogMessage = new StringBuilder();
        // HashMap iteration order is unspecified, so entries need not appear in list order. Each
        // entry is a bold title, a line break, the hint plus tariff info, and a closing line
        // break.
        for (String title : tariffInfoMap.keySet()) {
            dialogMessage.append("<b>").append(title).append("</b><br>").append(tariffInfoMap.get(title)).append("<br>");
        }

        String message = dialogMessage.toString();
        // The HTML string is turned into styled text before it is set as the message.
        DialogModel model = InfoDialogs.createInfoBuilder()
                .setTitle(context.getString(R.string.title_Hinweis))
                .setMessage(HtmlUtils.fromHtml(message))
                .build();
        return showOkDialog(context, model);
    }

    /**
     * Plain AlertDialogs with no icon, model or listener; the OK button only closes the dialog,
     * and the disconnect text is parsed as HTML.
     */
    public static void showDeleteInfo(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.title_Informations)
                .setMessage(context.getString(R.string.msg_mhp_info_delete))
                .setPositiveButton(R.string.polish_command_ok, null)
                .show();
    }

    public static void showDisconnectInfo(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.title_Informations)
                .setMessage(HtmlUtils.fromHtml(context.getString(R.string.err_monheim_disconnect)))
                .setPositiveButton(R.string.polish_command_ok, null)
                .show();
    }
}
