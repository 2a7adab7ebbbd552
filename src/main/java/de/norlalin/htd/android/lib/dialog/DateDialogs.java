/*
 * Opens date pickers. The two shortcuts build a DateDialogModel whose title follows the mode, the
 * second also with a preset time in milliseconds, and pass it to showDateDialogFromModel. That
 * method puts a DateView configured from the model's DateSettings into an alert dialog. OK hands
 * the selected date to the model's callback and Cancel just closes, while a third button that
 * resets to now appears only when the settings allow future dates.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.Context;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.CalendarCallback;
import de.norlalin.htd.android.lib.dialog.model.date.DateDialogModel;
import de.norlalin.htd.android.lib.dialog.model.date.DateSettings;
import de.norlalin.htd.android.lib.dialog.util.DialogUtils;
import de.norlalin.htd.android.lib.dialog.view.date.DateView;

public final class DateDialogs {

    public static AlertDialog showDateDialog(Context context,
                                             int mode,
                                             CalendarCallback callback) {
        DateDialogModel model = (DateDialogModel) new DateDialogModel.DateDialogModelBuilder()
                .setMode(mode)
                .setDateCallback(callback)
                .setTitleRes(getTitleRes(mode))
                .build();

        return showDateDialogFromModel(context, model);
    }

    public static AlertDialog showDateDialogWithValue(Context context,
                                                      int mode,
                                                      long date,
                                                      CalendarCallback callback) {

        DateDialogModel model = (DateDialogModel) new DateDialogModel.DateDialogModelBuilder()
                .setMode(mode)
                .setDateMillis(date)
                .setDateCallback(callback)
                .setTitleRes(getTitleRes(mode))
                .build();

        return showDateDialogFromModel(context, model);
    }

    public static AlertDialog showDateDialogFromModel(Context context, DateDialogModel model) {
        DateView dateView = new DateView(context);

        DateSettings dateSettings = model.getDateSettings();
        dateView.setParameters(dateSettings);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        DialogUtils.applyTitle(builder, model);
        DialogUtils.applyMessage(builder, model);
        builder.setView(dateView)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    CalendarCallback listener = model.getDateCallback();
                    if (listener != null) {
                        // The callback gets whatever date the view holds when OK is pressed. A
                        // null callback makes OK only close the dialog.
                        listener.onDateSelected(dateView.getDate());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);

        if (dateSettings.isFutureAllowed()) {
            // The button is added with no listener. Its handler is attached to the created dialog
            // afterwards through DialogUtils.setNeutralButtonListener and sets the view to the
            // current time.
            builder.setNeutralButton(R.string.lbl_Jetzt, null);
        }

        AlertDialog dialog = builder.create();
        if (dateSettings.isFutureAllowed()) {
            DialogUtils.setNeutralButtonListener(dialog, (view) -> {
                dateView.setToCurrentTime();
            });
        }

        dialog.show();
        return dialog;
    }

    @StringRes
    public static int getTitleRes(int type) {
        // Mode 0 gives lbl_geburtsdatum, 3 gives title_Abfahrt, 4 gives title_Ankunft, and 1 or 2
        // both give lbl_GueltigBis. Any other mode returns 0, which is not a valid resource id.
        switch (type) {
            case 0:
                return R.string.lbl_geburtsdatum;
            case 3:
                return R.string.title_Abfahrt;
            case 4:
                return R.string.title_Ankunft;
            case 1:
            case 2:
                return R.string.lbl_GueltigBis;
        }

        return 0;
    }
}
