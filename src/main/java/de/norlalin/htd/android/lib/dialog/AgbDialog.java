/*
 * Shows the terms text in a confirmation view inside an alert dialog and reports the view's
 * confirmed state to the callback when OK is pressed. buildAgbText makes the clickable text,
 * createAgbView puts it into a new AgbConfirmedView, and showAgbDialog places that view in the
 * dialog.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.AgbCallback;
import de.norlalin.htd.android.lib.dialog.util.DialogUtils;
import de.norlalin.htd.android.lib.ui.view.agb.AgbConfirmedView;
import de.norlalin.htd.android.lib.util.HtmlUtils;
import de.norlalin.htd.android.lib.util.ShopLink;

public final class AgbDialog {

    public static void showAgbDialog(Context context,
                                     ShopLink agb,
                                     AgbCallback callback) {
        AgbConfirmedView agbConfirmedView = createAgbView(context, agb);

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_info)
                .setTitle(R.string.menu_AGB);

        DialogUtils.applyDialogMargins(builder, agbConfirmedView)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (callback != null) {
                        callback.onResult(agbConfirmedView.isConfirmed());
                    }
                }
        );

        builder.create().show();
    }

    @NonNull
    public static SpannableStringBuilder buildAgbText(Context context, ShopLink agb) {
        String text = agb.getText();
        String url = agb.getUrl();
        // The URL is appended on its own line, so text T and url U give T, a newline, then U.
        // highlight receives the URL and the combined text, and the lambda opens a clicked link
        // with an ACTION_VIEW intent.
        String finalText = text + "\n" + url;

        SpannableStringBuilder spannableMsg = HtmlUtils.highlight(url, finalText, link -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            context.startActivity(intent);
        });
        return spannableMsg;
    }

    @NonNull
    public static AgbConfirmedView createAgbView(Context context, ShopLink agb) {
        AgbConfirmedView agbConfirmedView = new AgbConfirmedView(context);
        agbConfirmedView.setClickableMessage(buildAgbText(context, agb));
        return agbConfirmedView;
    }
}
