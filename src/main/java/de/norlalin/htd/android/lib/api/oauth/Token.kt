/*
 * Gson model of an OAuth token response plus a client id and a creation time. Only the constructor
 * properties count in data-class equality and copy.
 */
package de.norlalin.htd.android.lib.api.oauth

import com.google.gson.annotations.SerializedName
import java.util.Calendar

data class Token(
        @SerializedName("access_token") var accessToken: String,
        @SerializedName("token_type") var tokenType: String,
        @SerializedName("refresh_token") var refreshToken: String,
        @SerializedName("expires_in") var expiresIn: Int,
        @SerializedName("scope") var scope: String
) {

    var clientId: String? = null

    @SerializedName("date_creation")
    var dateCreation: Long? = null

    /**
     * Joins the type and the token with one space; for example, Bearer and abc give Bearer abc.
     */
    val authorizationHeader get() = "$tokenType $accessToken"

    fun isExpired(): Boolean {
        val expiredDate = Calendar.getInstance()
        // Throws NullPointerException when dateCreation was never set.
        expiredDate.timeInMillis = dateCreation!!
        expiredDate.add(Calendar.SECOND, expiresIn)
        expiredDate.add(Calendar.MINUTE, -5)
        return expiredDate.after(Calendar.getInstance())
    }

}
