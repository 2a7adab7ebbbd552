/*
 * Gson-mapped selectable entry with an index, a mutable name and an untyped value.
 */
package de.norlalin.htd.android.lib.sachsen.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Gson reads value as generic maps, lists, strings, doubles or booleans; defaults apply only when
 * Kotlin code calls the constructor.
 */
data class Item(
    @SerializedName("index")
        val index: Int,
    @SerializedName("name")
        var name: String,
    @SerializedName("value")
        val value: Any?,
    @SerializedName("priceTag")
        val priceTag: String? = null,
    @SerializedName("subtext")
        val subtext: String? = null,
    @SerializedName("hintTextMissingTravelers")
        val hintTextMissingTravelers: String? = null,
    @SerializedName("defaultValidSelection")
        val defaultValidSelection: List<Int>? = null
) : Serializable
