/*
 * Turns an error response body into an ErrorResponse with Gson.
 */
package de.norlalin.htd.android.lib.api.oauth

import com.google.gson.GsonBuilder
import okhttp3.ResponseBody

object ErrorParser {

    /**
     * string() consumes the body, so it can be parsed only once. An empty body gives null, and
     * malformed JSON throws.
     */
    fun parseError(errorBody: ResponseBody): ErrorResponse? {
        val errorResponseString = errorBody.string()
        return GsonBuilder().create().fromJson(errorResponseString, ErrorResponse::class.java)
    }

}
