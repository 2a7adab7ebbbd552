/*
 * Callback that receives the text of the menu row the user tapped.
 */
package de.norlalin.htd.android.lib.abo

interface MenuItemClickListener {
    fun onItemSelected(item : String)
}
