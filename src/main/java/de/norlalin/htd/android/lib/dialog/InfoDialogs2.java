package de.norlalin.htd.android.lib.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.HtmlUtils;

public final class InfoDialogs2 {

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
