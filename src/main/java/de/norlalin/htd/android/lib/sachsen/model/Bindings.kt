/*
 * Gson-mapped role entry whose bindings list holds further Bindings, forming a tree; feature may
 * be null.
 */
package de.norlalin.htd.android.lib.sachsen.model

import com.google.gson.annotations.SerializedName

data class Bindings(
        @SerializedName("role")
        val role: String,
        @SerializedName("feature")
        val feature: Int?,
        @SerializedName("bindings")
        val bindings: List<Bindings>,
        @SerializedName("defaults")
        val defaults: List<Any>
)
