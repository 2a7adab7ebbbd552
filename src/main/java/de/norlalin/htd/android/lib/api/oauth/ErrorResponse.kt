/*
 * Gson model of a server error body. Keys missing from the JSON keep the initial values below,
 * because the class has a no-argument constructor.
 */
package de.norlalin.htd.android.lib.api.oauth

import com.google.gson.annotations.SerializedName

class ErrorResponse {

    @SerializedName("errorCode")
    var errorCode: Int = 0

    @SerializedName("error_description")
    var errorDescription: String? = ""

    @SerializedName("validationErrors")
    val validationErrors: ArrayList<Any> = ArrayList()

    @SerializedName("developerMessage")
    val developerMessage: String? = ""

    @SerializedName("userMessage")
    val userMessage: String = ""

}
