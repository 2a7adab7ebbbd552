/*
 * Removes the first-name error from the given passenger row whenever that field's text is edited.
 */
package de.norlalin.htd.android.lib.sachsen.ui

import android.text.Editable
import de.norlalin.htd.android.lib.ui.textwatcher.SimpleTextWatcher

class NameErrorClearer(val holder: PassengerDataAdapter.PassengerViewHolder): SimpleTextWatcher(){
    override fun afterTextChanged(s: Editable?) {
        holder.firstNameLayout.error = null
    }
}
