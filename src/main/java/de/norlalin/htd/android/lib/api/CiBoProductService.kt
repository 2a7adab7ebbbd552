/*
 * Retrofit description of the order endpoints. Each method returns an unexecuted Call that the
 * caller runs with execute or enqueue, passing the full Authorization value itself.
 */
package de.norlalin.htd.android.lib.api

import de.norlalin.htd.android.lib.api.oauth.LimitedToken
import de.norlalin.htd.android.lib.cibo.model.CheckInRequest
import de.norlalin.htd.android.lib.cibo.model.ReserveResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface CiBoProductService {

    /**
     * The leading slash resolves each path against the host root, whatever path the base URL has.
     * Void means the response body is discarded.
     */
    @POST("/api/v1/orders/cancelActive")
    fun cancelActiveOrder(@Header("Authorization") authorization: String): Call<Void>

    @POST("/api/v1/orders/reserve")
    fun reserveOrder(@Header("Authorization") authorization: String, @Body param: CheckInRequest): Call<ReserveResponse>

    @POST("/api/v1/jwt/limitedToken")
    fun requestLimitedToken(@Header("Authorization") authorization: String): Call<LimitedToken>

}
