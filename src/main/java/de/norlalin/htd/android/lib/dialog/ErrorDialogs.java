/*
 * Builds and shows error alert dialogs for the app's failure cases. Most go through
 * createErrorBuilder, which presets the shared error title and icon before the message is set. The
 * finished DialogModel is handed to DialogFactory's OK, cancel or content dialog. Several methods
 * then pass the same message text to reportError, so analytics records what the user saw, while
 * others only show the dialog. A few dialogs skip the model and build an AlertDialog directly,
 * either around a custom view or around a scaled web view that appears once its page has loaded.
 */
package de.norlalin.htd.android.lib.dialog;

import static de.norlalin.htd.android.lib.dialog.DialogFactory.showCancelDialog;
import static de.norlalin.htd.android.lib.dialog.DialogFactory.showContentDialog;
import static de.norlalin.htd.android.lib.dialog.DialogFactory.showOkDialog;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.AnalyticsManager;
import de.norlalin.htd.android.lib.analytics.params.NavigationParams;
import de.norlalin.htd.android.lib.api.ServerUrls.FirebaseUrls;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;
import de.norlalin.htd.android.lib.dialog.model.DialogModel.DialogModelBuilder;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.dialog.util.DialogUtils;
import de.norlalin.htd.android.lib.ui.LoginFailView;
import de.norlalin.htd.android.lib.ui.view.base.WebViewScaledSize;
import de.norlalin.htd.android.lib.util.LocaleUtils;
import de.norlalin.htd.android.lib.util.StringUtils;

/**
 * All alert dialogs that are displayed when an error occurs.
 */
public final class ErrorDialogs {

    /**
     * Shows the model's title as the dialog message, or its message when the title is blank, under
     * the standard error title. The model's listener is passed through, and the shown dialog is
     * returned.
     */
    public static AlertDialog showError(ErrorDialogModel errorModel) {
        String title = firstNonEmpty(errorModel.getTitle(), errorModel.getMessage());
        DialogModel model = createErrorBuilder()
                .setMessage(title)
                .setListener(errorModel.getListener()).build();
        // The analytics error event is sent only when a sub-message exists. It carries the same
        // text shown to the user and puts the sub-message in the navigation params' process name,
        // so an error without a sub-message is not reported here.
        String subMessage = errorModel.getSubMessage();
        if (!TextUtils.isEmpty(subMessage)) {
            NavigationParams navigationParams = new NavigationParams.NavigationParamsBuilder().withProcessName(subMessage).build();
            AnalyticsManager.getInstance().onError(title, navigationParams);
        }
        return showOkDialog(errorModel.getContext(), model);
    }

    public static void showDownloadInitError(Context context, String error) {
        // A blank error from the caller falls back to the generic init-data download text, and the
        // same chosen text is both shown and reported.
        String message = firstNonEmpty(error, context.getString(R.string.err_download_init_data));
        showOkDialog(context, createErrorBuilder().setMessage(message).build());
        reportError(message);
    }

    public static void showFunctionNeedsLogin(Context context) {
        showOkDialog(context, createErrorBuilder()
                .setMessageRes(R.string.msg_FunktionErstNachLogin).build());
    }

    public static void showNoReturnTrip(Context context) {
        String message = context.getString(R.string.err_keine_rueckfahrt);
        showOkDialog(context, createErrorBuilder().setMessage(message).build());
        reportError(message);
    }

    public static void showNoLocation(Context context) {
        String message = context.getString(R.string.err_no_loc);
        showOkDialog(context, createErrorBuilder().setMessage(message).build());
        reportError(message);
    }

    public static void showLoginFailed(Context context) {
        // Builds the dialog by hand around a custom view, without the shared error model. It
        // cannot be dismissed by back or an outside touch because cancelable is false, and no
        // buttons are set here.
        LoginFailView loginFailedView = new LoginFailView(context);
        Builder builder = new Builder(context)
                .setIcon(R.drawable.ic_info)
                .setCancelable(false)
                .setTitle(R.string.title_Informations);
        DialogUtils.applyDialogMargins(builder, loginFailedView);
        AlertDialog loginFailedDialog = builder.create();
        // The view is handed its dialog after create() and before show(), so it holds the dialog
        // it is placed in from the moment that dialog appears.
        loginFailedView.setParentDialog(loginFailedDialog);
        loginFailedDialog.show();
    }

    public static void showLoginAgain(Context context) {
        showOkDialog(context, createErrorBuilder()
                .setMessageRes(R.string.err_login_again).build());
    }

    public static void showNoTemplate(Context context) {
        String error = context.getString(R.string.err_no_template);
        showOkDialog(context, createErrorBuilder().setMessage(error).build());
        reportError(error);
    }

    public static void showNoGps(Context context) {
        showOkDialog(context, createErrorBuilder().setMessageRes(R.string.err_no_gps).build());
    }

    public static void showNoInternet(Context context) {
        String error = context.getString(R.string.msg_InternetNichtVerfuegbar);
        showOkDialog(context, createErrorBuilder().setMessage(error).build());
        reportError(error);
    }

    public static void showNoLocationPermission(Context context) {
        showOkDialog(context, createErrorBuilder()
                .setMessageRes(R.string.err_no_loc_permission).build());
    }

    public static void showNoValues(Context context) {
        DialogModel model = createErrorBuilder()
                .setMessageRes(R.string.msg_KeineWerte)
                .build();
        showCancelDialog(context, model);
    }

    public static void showNoValuesFromInfoApp(Context context) {
        DialogModel model = createErrorBuilder()
                .setMessageRes(R.string.msg_KeineWerteVonAuskunftApp)
                .build();
        showContentDialog(context, model);
    }

    public static void showOnlyNumbers(Context context) {
        DialogModel model = createErrorBuilder()
                .setMessageRes(R.string.msg_NurNum).build();
        showCancelDialog(context, model);
    }

    public static void showPaymentLimit(Context context) {
        showOkDialog(context, createErrorBuilder()
                .setMessageRes(R.string.lbl_out_limit_payments_methods)
                .build());
    }

    public static void showPaypalMissing(Context context) {
        String error = context.getString(R.string.err_paypal_missing);
        showOkDialog(context, createErrorBuilder().setMessage(error).build());
        reportError(error);
    }

    /**
     * Show the ticket price error message.
     *
     * @param context The context of calling activity.
     */
    public static void showTicketPrice(Context context) {
        String error = context.getString(R.string.err_ticket_price);
        showOkDialog(context, createErrorBuilder().setMessage(error).build());
        reportError(error);
    }

    public static void showQuestionChoice(Context context) {
        showOkDialog(context, createErrorBuilder()
                .setMessageRes(R.string.err_Frage_waehlen).build());
    }

    public static void showTicketUnavailable(Context context) {
        String error = context.getString(R.string.msg_TicketNotAvailable);
        showOkDialog(context, createErrorBuilder().setMessage(error).build());
        reportError(error);
    }

    public static void showDownloadInitDefault(Context context) {
        // An empty string makes firstNonEmpty pick the resource text, so this shows and reports
        // the generic init-data error.
        showDownloadInitError(context, "");
    }

    /**
     * Get the language specific url.
     *
     * @param context the context of calling activity.
     * @return The url for the language of the current locale.
     */
    public static String getLanguageCode(Context context) {
        // Only the language part of the current locale is used, and the return value is the
        // change-email error URL for that language, not a bare code. showScaledWebDialog loads
        // this URL.
        String language = LocaleUtils.getLocale(context).getLanguage();
        return FirebaseUrls.getChangeEmailErrorUrl(language);
    }

    /**
     * Show dialog with missing value.
     *
     * @param context     the context of calling activity.
     * @param missingText The missing Text to display.
     */
    public static void showMissingInput(Context context, CharSequence missingText) {
        // The resource text and the caller's text are joined with no separator, so any spacing or
        // punctuation must already be in the resource string. This dialog is not reported to
        // analytics.
        String message = context.getString(R.string.msg_FehlendeEingabe)
                + missingText;
        DialogModel model = createErrorBuilder().setMessage(message).build();
        showOkDialog(context, model);
    }

    public static void showAboDisabled(Context context, DefaultDialogListener listener) {
        showErrorResource(context, R.string.err_abo_disabled, listener);
    }

    public static void showErrorResource(Context context, int error, DefaultDialogListener listener) {
        // Unlike most dialogs here this one is not cancelable, so it closes only through its
        // button. The message comes from the given resource id.
        DialogModel model = createErrorBuilder().setMessageRes(error).setListener(listener).setCancelable(false).build();
        showOkDialog(context, model);
    }

    /**
     * Returns main unless StringUtils.isBlank rejects it, in which case it returns fallback,
     * itself replaced by an empty string when blank. For example, ("", "Offline") gives "Offline"
     * and ("", "") gives "".
     */
    @NonNull
    public static String firstNonEmpty(String main, String fallback) {
        fallback = StringUtils.isBlank(fallback) ? "" : fallback;
        return StringUtils.isBlank(main) ? fallback : main;
    }

    /**
     * Starting point for the error models in this class. It sets the shared error title and icon,
     * and callers add the message, listener or cancelable flag before build(); a caller that sets
     * no title keeps this one.
     */
    public static DialogModelBuilder createErrorBuilder() {
        return new DialogModelBuilder()
                .setTitleRes(R.string.title_Fehler)
                .setIconRes(R.drawable.ic_fehler);
    }

    /**
     * Sends only the text to the analytics error event, without navigation params, unlike the
     * two-argument call in showError.
     */
    public static void reportError(String message) {
        AnalyticsManager.getInstance().onError(message);
    }

    /**
     * Shows any caller-supplied text under the error title and reports that same text.
     */
    public static void showErrorMessage(Context context, String message) {
        showOkDialog(context, createErrorBuilder()
                .setMessage(message).build());
        reportError(message);
    }

    public static void showScaledWebDialog(Context context) {
        // Loading starts before the dialog exists. The dialog is created now but shown only from
        // the page-finished callback, so nothing appears until the page has loaded, and it stays
        // hidden if that callback never runs.
        final WebViewScaledSize webView = new WebViewScaledSize(context);
        webView.loadScaledUrl(getLanguageCode(context));
        // The same margin is used on the left, top and right of the web view, with no bottom
        // margin.
        int spaceDps = context.getResources().getDimensionPixelSize(R.dimen.dialog_horizontal_middle_margin);
        Builder builder = new Builder(context, R.style.CustomDialogTheme)
                .setTitle(R.string.title_Informations)
                .setView(webView, spaceDps, spaceDps, spaceDps, 0)
                .setNegativeButton(R.string.polish_command_ok, null);
        final AlertDialog dialog = builder.create();
        webView.setWebClient(new WebViewScaledSize.PageFinishedListener() {
            @Override
            public void onPageFinished() {
                dialog.show();
            }
        });
    }
}
