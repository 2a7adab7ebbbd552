/*
 * Pairs a binding role with its output Bindings trees, as read by Gson.
 */
package de.norlalin.htd.android.lib.sachsen.model

import com.google.gson.annotations.SerializedName

data class OutputBinding(
        @SerializedName("bindingRole")
        val bindingRole: String,
        @SerializedName("outputBindings")
        val outputBindings: List<Bindings>
)
