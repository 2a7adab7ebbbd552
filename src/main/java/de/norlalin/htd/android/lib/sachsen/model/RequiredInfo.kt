/*
 * Holds two mutable Gson-mapped flags, keyed name and birthDate, in a Serializable class.
 */
package de.norlalin.htd.android.lib.sachsen.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class RequiredInfo(
    @SerializedName("name") var name: Boolean,
    @SerializedName("birthDate") var birthDate: Boolean
) : Serializable
