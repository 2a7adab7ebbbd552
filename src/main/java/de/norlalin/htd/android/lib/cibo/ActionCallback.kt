/*
 * Receives one of two outcomes for an action: confirmed or dismissed.
 */
package de.norlalin.htd.android.lib.cibo

interface ActionCallback {
    fun onConfirm()
    fun onDismiss()
}
