/*
 * Gson-mapped payment method made of a type string and a payload string.
 */
package de.norlalin.htd.android.lib.cibo.model

import com.google.gson.annotations.SerializedName

data class PaymentMethod(
    @SerializedName("type") val type: String,
    @SerializedName("payload") val String: String
)
