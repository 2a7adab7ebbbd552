/*
 * Gson-mapped group of items, input items and optional input constraints; ticketCollections is the
 * only mutable field. Because it implements Serializable, Java serialization fails unless every
 * non-null object it references is serializable too.
 */
package de.norlalin.htd.android.lib.sachsen.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Group(
        @SerializedName("groupId")
        val groupId: Int,
        @SerializedName("name")
        val name: String?,
        @SerializedName("groupType")
        val groupType: String,
        @SerializedName("items")
        val items: List<Item>,
        @SerializedName("forUserSelection")
        val forUserSelection: Boolean,
        @SerializedName("inputItems")
        val inputItems: List<InputItem>,
        @SerializedName("inputConstraints")
        val inputConstraints: InputConstraint?,
        @SerializedName("ticketCollections")
        var ticketCollections: List<TicketCollection>
) : Serializable
