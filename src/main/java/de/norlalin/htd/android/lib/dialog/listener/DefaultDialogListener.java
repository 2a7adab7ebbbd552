/*
 * No-op implementations of both dialog listener interfaces; subclasses override only what they
 * need.
 */
package de.norlalin.htd.android.lib.dialog.listener;

public class DefaultDialogListener implements
        DialogDismissListener,
        DialogConfirmListener {

    @Override
    public void onDismiss() { }

    @Override
    public void onConfirm() { }
}
