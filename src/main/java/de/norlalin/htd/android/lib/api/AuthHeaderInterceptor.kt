/*
 * OkHttp interceptor that copies device and app details from DeviceInfo onto every request before
 * passing it down the chain.
 */
package de.norlalin.htd.android.lib.api

import android.os.Build
import de.norlalin.htd.android.lib.util.AppContext
import de.norlalin.htd.android.lib.util.DeviceInfo
import okhttp3.Interceptor
import okhttp3.Response

/**
 *  Interceptor that adds the common headers of all cibo api requests to each outgoing request.
 */
class AuthHeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // The values are read on each call, so a request carries whatever DeviceInfo reports at
        // send time.
        val appEnvironment = DeviceInfo.getInstance(AppContext.application)
        // header() replaces any existing value of the same name instead of adding a second one.
        // osVersion comes straight from the platform release string.
        val newRequest = chain.request().newBuilder() //
                .header("appName", appEnvironment.appName) //
                .header("appVersion", appEnvironment.libVersion) //
                .header("deviceType", appEnvironment.deviceModel) //
                .header("deviceId", appEnvironment.deviceId) //
                .header("osVersion", Build.VERSION.RELEASE) //
                .header("osType", appEnvironment.osName) //
                .header("libVersion", appEnvironment.appVersionName) //
                .build()
        return chain.proceed(newRequest)
    }

}
