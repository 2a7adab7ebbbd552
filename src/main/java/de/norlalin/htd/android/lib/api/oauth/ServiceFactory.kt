/*
 * Builds Retrofit clients: one for the order API with the common request headers, and one for the
 * token API without them. Each call makes a new OkHttpClient and Retrofit instance, and the two
 * share only the connect and read timeout.
 */
package de.norlalin.htd.android.lib.api.oauth

import de.norlalin.htd.android.lib.api.AuthHeaderInterceptor
import de.norlalin.htd.android.lib.api.CiBoProductService
import de.norlalin.htd.android.lib.api.ServerUrls
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ServiceFactory {

    /**
     * 35000 ms, that is 35 seconds, used for both connecting and reading.
     */
    private val timeoutMillis: Long = 35000

    fun createOrderService(): CiBoProductService {
        // Add common headers to each request
        val clientBuilder = OkHttpClient.Builder() //
                .addInterceptor(AuthHeaderInterceptor()) //
                .addInterceptor(AuthHeaderInterceptor()) //
                .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS) //
                .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)

        // Gson converts CheckInRequest bodies and the ReserveResponse or LimitedToken replies.
        val retrofit = Retrofit.Builder().baseUrl(ServerUrls.CiboUrls.getCiboHost()) //
                .addConverterFactory(GsonConverterFactory.create()) //
                .client(clientBuilder.build()) //
                .build()
        return retrofit.create(CiBoProductService::class.java)
    }

    fun createTokenService(): TokenApi {
        // Token requests go without the common headers
        val clientBuilder = OkHttpClient.Builder() //
                .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS) //
                .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)

        val openIdConnectApi = ServerUrls.AuthUrls.getOpenIdConnectUrl()
        // Retrofit rejects a base URL without a trailing slash, so one is appended to the OpenID
        // Connect URL.
        val retrofit = Retrofit.Builder().baseUrl("$openIdConnectApi/") //
                .addConverterFactory(GsonConverterFactory.create()) //
                .client(clientBuilder.build()) //
                .build()
        return retrofit.create(TokenApi::class.java)
    }

}
