/*
 * Builds display text for a CheckInData and adds a LiveData helper that notifies observers again.
 * Each count helper returns an empty string for zero, the singular string for one and the plural
 * string for higher counts. summarizePassengers joins the non-empty parts with commas.
 */
package de.norlalin.htd.android.lib.cibo

import android.content.Context

import androidx.lifecycle.MutableLiveData

import de.norlalin.htd.android.lib.R

import net.mentz.cibo.CheckInData

/**
 * Helper for showing current check-in data
 */

fun <T> MutableLiveData<T>.refreshLiveData() {
    // reassign the current value so observers are notified again
    this.value = this.value
}

fun adultsText(data: CheckInData, context: Context): String {
    // A negative count also takes the singular branch, since only values above one choose the
    // plural.
    return if (data.numAdults == 0) {
        ""
    } else {
        "${data.numAdults} ${
            if (data.numAdults > 1) {
                context.getString(R.string.text_adults)
            } else {
                context.getString(R.string.text_adult)
            }
        }"
    }
}

fun bikesText(data: CheckInData, context: Context): String {

    return if (data.numBikes == 0) {
        ""
    } else {
        "${data.numBikes} ${
            if (data.numBikes > 1) {
                context.getString(R.string.text_bikes)
            } else {
                context.getString(R.string.text_bike)
            }
        }"
    }
}

fun childrenText(data: CheckInData, context: Context): String {

    return if (data.numChildren == 0) {
        ""
    } else {
        "${data.numChildren} ${
            if (data.numChildren > 1) {
                context.getString(R.string.text_children)
            } else {
                context.getString(R.string.text_child)
            }
        }"
    }
}

fun CheckInData.firstClassText(context: Context): String {
    // The first-class label, a colon, then the yes or no string.
    return "${context.getString(R.string.text_first_class)}: ${if (firstClass) context.getString(R.string.lbl_yes) else context.getString(R.string.no)}"
}

fun CheckInData.summarizePassengers(context: Context): String{
    val adults = adultsText(this, context)
    val children = childrenText(this, context)
    val bikes = bikesText(this, context)
    // For 2 adults and nothing else, s is "2 " + text_adults + ",  ". Trimmed, that ends with a
    // comma, so the result is "2 " + text_adults. With all counts zero, s is two spaces and is
    // returned untrimmed.
    val s = "${if(adults.isBlank()) "" else "$adults,"} "+
            "${if(children.isBlank()) "" else "$children,"} "+
            if(bikes.isBlank()) "" else bikes
    return if(s.trim().endsWith(",")) s.trim().dropLast(1) else s // drop last comma
}
