/*
 * Gson-mapped input slot found by index, with integer bounds that are null when the JSON omits
 * them.
 */
package de.norlalin.htd.android.lib.sachsen.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class InputItem(
        @SerializedName("index")
        val index: Int,
        @SerializedName("minInteger")
        val minInteger: Int?,
        @SerializedName("maxInteger")
        val maxInteger: Int?
) : Serializable
