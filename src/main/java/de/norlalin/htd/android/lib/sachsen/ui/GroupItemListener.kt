/*
 * Declares the callback that reports a chosen Item together with its Group.
 */
package de.norlalin.htd.android.lib.sachsen.ui

import de.norlalin.htd.android.lib.sachsen.model.Group
import de.norlalin.htd.android.lib.sachsen.model.Item

interface GroupItemListener {
    fun onGroupItemSelected(group: Group, item: Item)
}
