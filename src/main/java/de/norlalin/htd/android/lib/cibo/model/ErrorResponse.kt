/*
 * Gson-mapped error body that holds a message and a code, both strings.
 */
package de.norlalin.htd.android.lib.cibo.model

import com.google.gson.annotations.SerializedName

data class ErrorResponse(
    @SerializedName("message") var message: String,
    @SerializedName("code") var code: String
)
