/*
 * Optional integer bounds and a content type for group input; Gson reads contentType from the JSON
 * key Content-Type.
 */
package de.norlalin.htd.android.lib.sachsen.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class InputConstraint(
        @SerializedName("minInteger")
        val minInteger: Int?,
        @SerializedName("maxInteger")
        val maxInteger: Int?,
        @SerializedName("Content-Type")
        val contentType: String?
) : Serializable
