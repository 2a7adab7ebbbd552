/*
 * Gson model of one selectable point, read from JSON fields id and name.
 */
package de.norlalin.htd.android.lib.pauswahl.startapi.model

import com.google.gson.annotations.SerializedName

data class Point(
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String
)
