/*
 * Gson model of a limited token, with its lifetime in seconds and a creation time in epoch
 * milliseconds that the time checks measure from.
 */
package de.norlalin.htd.android.lib.api.oauth

import com.google.gson.annotations.SerializedName
import java.util.Calendar

data class LimitedToken(@SerializedName("accessToken") var accessToken: String,
                        @SerializedName("expiresIn") var expiresIn: Int,
                        var dateCreation: Long?) {

    /**
     * Gson uses this constructor, so a missing key leaves an empty token, -1 or null.
     */
    constructor() : this("", -1, null)

    fun isExpired(): Boolean {
        // A null creation time returns false without computing a deadline.
        val creation = dateCreation ?: return false

        val expiredDate = Calendar.getInstance()
        expiredDate.timeInMillis = creation
        // Example: a creation time of 12:00:00 and an expiresIn of 3600 give 13:00:00, and the
        // five-minute step moves this to 12:55:00 before the comparison with now.
        expiredDate.add(Calendar.SECOND, expiresIn)
        expiredDate.add(Calendar.MINUTE, -5)
        return expiredDate.after(Calendar.getInstance())
    }

    fun isExpiringWithin(hours: Int): Boolean {
        val expiredDate = Calendar.getInstance()
        // Unlike isExpired, this throws when dateCreation is null.
        expiredDate.timeInMillis = dateCreation!!
        expiredDate.add(Calendar.SECOND, expiresIn)

        val expiredWithinHours = Calendar.getInstance()
        expiredWithinHours.add(Calendar.HOUR, hours)
        return expiredDate.after(expiredWithinHours)
    }

}
