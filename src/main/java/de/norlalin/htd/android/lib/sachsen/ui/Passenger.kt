/*
 * Holds one passenger's number and optional name, last name and birthday, with Gson keys matching
 * the JSON fields.
 */
package de.norlalin.htd.android.lib.sachsen.ui

import com.google.gson.annotations.SerializedName

data class Passenger(
    @SerializedName("number") val number: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("lastName") val lastName: String?,
    @SerializedName("birthday") val birthday: String?,
)
