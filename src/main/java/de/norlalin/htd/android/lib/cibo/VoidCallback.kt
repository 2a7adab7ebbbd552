/*
 * A Retrofit callback that ignores both the response and any failure; logout uses it to send a
 * call without waiting for the outcome.
 */
package de.norlalin.htd.android.lib.cibo

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class VoidCallback : Callback<Void> {

    override fun onResponse(
        call: Call<Void>,
        response: Response<Void>
    ) {
    }

    override fun onFailure(
        call: Call<Void>,
        t: Throwable
    ) {
    }
}
