/*
 * Groups Gson-mapped tickets under an index with optional string values and derives their total
 * price.
 */
package de.norlalin.htd.android.lib.sachsen.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.math.BigDecimal

data class TicketCollection(@SerializedName("tickets") val tickets: List<Ticket>, @SerializedName("index") val index: Int, @SerializedName("value") val value: List<String>?) :
    Serializable {
    /**
     * Recomputed on every read by summing each ticket's decimalPrice, starting from zero.
     */
    val totalPrice: BigDecimal
        get() {
            var price = BigDecimal(0)
            // An empty list gives zero, and prices 1.50 and 2.25 give 3.75.
            if (!tickets.isNullOrEmpty()) {
                for (ticket in tickets) {
                    price = price.add(ticket.decimalPrice())
                }
            }
            return price
        }

}
