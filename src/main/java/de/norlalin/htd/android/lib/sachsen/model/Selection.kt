/*
 * Describes one Gson-mapped selection, with its iteration settings, default and valid index lists
 * and group references, and overrides identity so that only toIterate and binding count.
 */
package de.norlalin.htd.android.lib.sachsen.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Selection(
    @SerializedName("toIterate") val toIterate: Boolean,
    @SerializedName("numberIterations") var numberIterations: Int?,
    @SerializedName("defaultSelection") val defSelection: List<Int>?,
    @SerializedName("binding") val binding: String,
    @SerializedName("offerReference") val offerReference: Int?,
    @SerializedName("groups") val groups: List<Int>,
    @SerializedName("validSelections") val validSelections: List<List<Int>>
) : Serializable {
    /**
     * Ignores numberIterations, groups, validSelections and the other fields, so two selections
     * with the same binding and toIterate flag are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Selection

        if (toIterate != other.toIterate) return false
        if (binding != other.binding) return false

        return true
    }

    /**
     * Hashes the same two fields as equals, giving 31 times the flag's hash plus the binding's
     * hash.
     */
    override fun hashCode(): Int {
        var result = toIterate.hashCode()
        result = 31 * result + binding.hashCode()
        return result
    }
}
