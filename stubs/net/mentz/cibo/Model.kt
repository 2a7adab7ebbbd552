// Stand-in for the data classes of the check-in/be-out SDK net.mentz.cibo (served nowhere):
// only the members the app uses, written from its callers.
package net.mentz.cibo

import org.json.JSONObject

/** A stop of the SDK: its display name and its global id (e.g. "de:05111:18235"). */
data class Stop(val name: String, val globalId: String)

/** A free key/value option sent along with a check-in. */
data class CommonOption(val key: String, val value: String)

/** What a check-in asks for: the start stop, the passengers and the options. */
class CheckInData(
    val stop: Stop,
    adults: Int,
    children: Int,
    dogs: Int,
    bikes: Int,
    val firstClass: Boolean,
    existingTicket: ExistingTicket?,
    commonOption: List<CommonOption>
) {
    val numAdults: Int = adults
    val numChildren: Int = children
    val numBikes: Int = bikes
    private val numDogs: Int = dogs
    private val existingTicket: ExistingTicket? = existingTicket
    private val commonOptions: List<CommonOption> = commonOption

    /** A ticket the passenger already holds; the app never sends one. */
    class ExistingTicket
}

/** The ticket issued for a check-in; the QR code is a base64 PNG. Times are yyyy-MM-dd'T'HH:mm:ss. */
data class Ticket(
    val validFrom: String,
    val qrCode: String?,
    val tripId: String,
    val holder: String,
    val dob: String?
)

/** A finished trip: times as yyyy-MM-dd'T'HH:mm:ss, and its price in euros. */
data class CheckOutData(
    val checkInTime: String,
    val checkOutTime: String,
    val origin: Stop,
    val destination: Stop?,
    val price: Double
)

/** A trip in the history: 1 = running (arrival empty), 2 = finished. Names of the stops; price in euros. */
data class MyTicket(
    val orderStatus: Int,
    val departure: String,
    val arrival: String,
    val origin: String,
    val destination: String?,
    val price: Double
)

/** A notification the SDK asks the app to show, e.g. a suggested or forced check-out at a stop. */
data class Notification(val stop: Stop?, val isForcedCheckOut: Boolean) {
    fun toJson(): String = JSONObject()
        .put("stop", stop?.let { JSONObject().put("name", it.name).put("globalId", it.globalId) } ?: JSONObject.NULL)
        .put("isForcedCheckOut", isForcedCheckOut)
        .toString()
}

/** An error reported by the SDK. */
class Error(val message: String)
