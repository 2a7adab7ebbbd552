/*
 * Single dismiss callback, implemented as a no-op by DefaultDialogListener.
 */
package de.norlalin.htd.android.lib.dialog.listener;

public interface DialogDismissListener {

    void onDismiss();
}
