package de.norlalin.htd.android.lib.cibo.model

import com.google.gson.annotations.SerializedName

import net.mentz.cibo.CheckInData

/**
 * Ticket checkin with a given payload
 *
 * @param commonOptions Options to receive in the backend answer
 * @param coord Coordinates passed to the backend
 * @param customerContractualPartner Contractual partner of the customer
 * @param existingTicket Information about an existing ticket
 * @param firstClass True to select first class
 * @param numAdults Number of adults to purchase tickets for
 * @param numAnimals Number of animals travelling
 * @param numBikes Number of bikes
 * @param numChildren Number of children to purchase tickets for
 * @param stop Name of the stop to get the ticket for
 * @param stopId Global id of the stop to get the ticket for
 */
data class CheckInPayload(
    @SerializedName("CommonOptions") val commonOptions: List<Any>?,
    @SerializedName("Coord") val coord: List<Int>?,
    @SerializedName("CustomerContractualPartner") val customerContractualPartner: String?,
    @SerializedName("ExistingTicket") val existingTicket: CheckInData.ExistingTicket?,
    @SerializedName("FirstClass") val firstClass: Boolean,
    @SerializedName("NumAdults") val numAdults: Int,
    @SerializedName("NumAnimals") val numAnimals: Int,
    @SerializedName("NumBikes") val numBikes: Int,
    @SerializedName("NumChildren") val numChildren: Int,
    @SerializedName("Stop") val stop: String,
    @SerializedName("StopId") val stopId: String
) {
    companion object Factory {
        fun fromCheckInData(checkInData: CheckInData): CheckInPayload {
            // Only party sizes, class and stop come from checkInData. numAnimals is always sent as
            // 0, and the other optional fields are sent as null.
            return CheckInPayload(
                commonOptions = null,
                coord = null,
                customerContractualPartner = null,
                existingTicket = null,
                firstClass = checkInData.firstClass,
                numAdults = checkInData.numAdults,
                numAnimals = 0,
                numBikes = checkInData.numBikes,
                numChildren = checkInData.numChildren,
                stop = checkInData.stop.name,
                stopId = checkInData.stop.globalId
            )
        }
    }
}
