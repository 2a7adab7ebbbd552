/*
 * Shows a list of PopupItem entries in an AlertDialog whose content is a ListPopupView, and
 * reports the picked entry's id and tag to a PopupItemListener. show delegates to showWithTitle
 * with an empty title.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import de.norlalin.htd.android.lib.ui.view.listpopup.ListPopupView;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItem;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItemListener;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.List;

public final class ListPopupDialogs {

    public static void show(Context context, List<PopupItem> items, final PopupItemListener listener) {
        // An empty string is blank, so this path never sets a title on the view.
        showWithTitle(context, "", items, listener);
    }

    public static void showWithTitle(final Context context,
                                            String title,
                                            List<PopupItem> items,
                                            final PopupItemListener listener) {
        ListPopupView popupView = new ListPopupView(context);
        AlertDialog popupDialog = new AlertDialog.Builder(context)
                .setView(popupView)
                .create();

        if (!StringUtils.isBlank(title)) {
            popupView.setTitle(title);
        }

        // Dismisses first and then calls the listener, so the dialog is already closing when the
        // selection handler runs.
        popupView.setItems(items, (idStr, tag) -> {
            popupDialog.dismiss();
            listener.onItemSelected(idStr, tag);
        });

        popupDialog.show();
    }
}
