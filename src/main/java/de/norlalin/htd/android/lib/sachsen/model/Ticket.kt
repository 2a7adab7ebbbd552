package de.norlalin.htd.android.lib.sachsen.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.math.BigDecimal

/**
 * One ticket of a SachsenMobil ticket collection, mapped by Gson from the offers JSON and sent back
 * unchanged in the price request. Travellers are counted from 1; a ticket names the travellers it
 * is for and which of them is the main traveller.
 */
data class Ticket(
    @SerializedName("id") val id: String?,
    @SerializedName("displayText") val displayText: String,
    @SerializedName("travelerText") val travelerText: String?,
    @SerializedName("hintText") val hintText: String?,
    @SerializedName("tariffInfo") val tariffInfo: String?,
    @SerializedName("price") val price: String?,
    @SerializedName("buyable") val buyable: Boolean,
    @SerializedName("requiresPersonalData") val requiresPersonalData: Boolean,
    @SerializedName("mainTraveler") val mainTraveler: Int,
    @SerializedName("forTravelers") val forTravelers: List<Int>,
    @SerializedName("requiredInformationMainTraveler") val requiredInformationMainTraveler: RequiredInfo?,
    @SerializedName("requiredInformationAdditionalTravelers") val requiredInformationAdditionalTravelers: RequiredInfo?
) : Serializable {

    /**
     * The price in euros with a decimal point, e.g. "2.50"; a missing price counts as 0.
     */
    fun decimalPrice(): BigDecimal = if (price.isNullOrBlank()) BigDecimal.ZERO else BigDecimal(price)
}
