/*
 * Gson-mapped reservation reply that carries an order id and a urlToPsp string.
 */
package de.norlalin.htd.android.lib.cibo.model

import com.google.gson.annotations.SerializedName

data class ReserveResponse(
    @SerializedName("orderId") var orderId: String,
    @SerializedName("urlToPsp") var urlToPsp: String
)
