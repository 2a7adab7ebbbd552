/*
 * Enumerates five kinds of group as named constants.
 */
package de.norlalin.htd.android.lib.sachsen.model

enum class GroupType {
    Selection,
    String,
    Ticket,
    Number,
    Label
}
