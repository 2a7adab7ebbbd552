/*
 * Single callback for a dialog's confirm action, implemented by DefaultDialogListener.
 */
package de.norlalin.htd.android.lib.dialog.listener;

public interface DialogConfirmListener {

    void onConfirm();
}
