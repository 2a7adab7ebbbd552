/*
 * Clears the birthday field's error on the given passenger row as soon as its text changes.
 */
package de.norlalin.htd.android.lib.sachsen.ui

import android.text.Editable
import de.norlalin.htd.android.lib.ui.textwatcher.SimpleTextWatcher

class BirthdayErrorClearer(val holder: PassengerDataAdapter.PassengerViewHolder): SimpleTextWatcher(){
    override fun afterTextChanged(s: Editable?) {
        holder.birthdayLayout.error = null
    }
}
