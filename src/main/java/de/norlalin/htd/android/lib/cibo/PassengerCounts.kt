/*
 * Holds passenger counts and a first-class flag, all mutable and defaulting to zero or false, and
 * turns them into readable text. It repeats the CheckInData text helpers but reads its own fields.
 * describePassengers puts the passengers label first.
 */
package de.norlalin.htd.android.lib.cibo

import android.content.Context

import de.norlalin.htd.android.lib.R

class PassengerCounts() {
    var adults: Int = 0
    var children: Int = 0
    var bikes: Int = 0
    var firstClass: Boolean = false

    /**
     * Describes a check-in first class as readable text
     * @param context context used to fetch strings from
     * @return readable text
     */
    fun describeFirstClass(context: Context): String {
        // Joins the class label and yes or no with a space and no colon, unlike
        // CheckInData.firstClassText.
        return "${context.getString(R.string.cibo_text_class)} ${
            if (firstClass) context.getString(R.string.lbl_yes) else context.getString(
                R.string.no
            )
        }"
    }

    /**
     * A description containing all passengers
     */
    fun describePassengers(context: Context): String {

        val a = adultsText(context)
        val c = childrenText(context)
        val b = bikesText(context)

        // Adults 1, children 2, bikes 0 gives label + " 1 " + text_adult + ", 2 " + text_children
        // + ", ". Trimmed, that ends with a comma, which is dropped. With all counts zero, the
        // label plus three spaces is returned untrimmed.
        val s = "${context.getString(R.string.cibo_text_passengers)} ${if(a.isBlank()) "" else "$a,"} "+
                "${if(c.isBlank()) "" else "$c,"} "+
                if(b.isBlank()) "" else b
        return if(s.trim().endsWith(",")) s.trim().dropLast(1) else s // drop last comma
    }

    fun bikesText(context: Context): String {

        // Zero gives an empty string, so describePassengers leaves that part out. One uses the
        // singular and higher counts the plural string.
        return if (bikes == 0) {
            ""
        } else {
            "$bikes ${
                if (bikes > 1) {
                    context.getString(R.string.text_bikes)
                } else {
                    context.getString(R.string.text_bike)
                }
            }"
        }
    }

    fun childrenText(context: Context): String {

        return if (children == 0) {
            ""
        } else {
            "$children ${
                if (children > 1) {
                    context.getString(R.string.text_children)
                } else {
                    context.getString(R.string.text_child)
                }
            }"
        }
    }

    fun adultsText(context: Context): String {

        return if (adults == 0) {
            ""
        } else {
            "$adults ${
                if (adults > 1) {
                    context.getString(R.string.text_adults)
                } else {
                    context.getString(R.string.text_adult)
                }
            }"
        }
    }
}
