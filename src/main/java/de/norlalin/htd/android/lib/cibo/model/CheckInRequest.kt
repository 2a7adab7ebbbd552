/*
 * Request body that pairs a check-in payload with its payment method, serialized with Gson.
 */
package de.norlalin.htd.android.lib.cibo.model

import com.google.gson.annotations.SerializedName

import de.norlalin.htd.android.lib.util.VerbundHolder

/**
 * selectedKvpId defaults to VerbundHolder.getVerbundId(), which is called each time a request is
 * built.
 */
data class CheckInRequest(
    @SerializedName("checkInPayload") val checkInPayload: CheckInPayload,
    @SerializedName("paymentMethod") val paymentMethod: PaymentMethod,
    @SerializedName("selectedKvpId") val selectedKvpId: Int = VerbundHolder.getVerbundId()
)
