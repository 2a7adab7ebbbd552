/*
 * Callback that receives the collected passenger details as one JSON object.
 */
package de.norlalin.htd.android.lib.sachsen.ui

import com.google.gson.JsonObject

interface PassengerDetailsCompleteListener {
    fun onPassengerDetailsComplete(data: JsonObject)
}
