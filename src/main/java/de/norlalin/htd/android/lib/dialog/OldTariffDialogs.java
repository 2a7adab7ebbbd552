/*
 * Shows a single OK notice built from createInfoBuilder, which presets the hint title and info
 * icon, so the caller adds only the message resource.
 */
package de.norlalin.htd.android.lib.dialog;

import static de.norlalin.htd.android.lib.dialog.DialogFactory.showOkDialog;

import android.content.Context;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.model.DialogModel.DialogModelBuilder;

public final class OldTariffDialogs {

    public static void showOldTariffVersion(Context context) {
        showOkDialog(context, createInfoBuilder()
                .setMessageRes(R.string.err_favorit_alte_tarifversion).build());
    }

    public static DialogModelBuilder createInfoBuilder() {
        return new DialogModelBuilder()
                .setTitleRes(R.string.title_Hinweis)
                .setIconRes(R.drawable.ic_info);
    }
}
