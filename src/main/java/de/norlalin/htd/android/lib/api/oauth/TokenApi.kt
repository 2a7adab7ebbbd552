/*
 * Declares the Retrofit calls for the OAuth endpoints. logout revokes a refresh token, and token
 * exchanges either a refresh token or an authorization code with its PKCE verifier for a new
 * Token. Every call posts form-encoded fields, asks for JSON and returns an unexecuted Call.
 */
package de.norlalin.htd.android.lib.api.oauth

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Headers
import retrofit2.http.POST

interface TokenApi {
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("logout")
    fun revokeToken(
            @Field("client_id") clientId: String,
            @Field("refresh_token") refreshToken: String): Call<Void>

    /**
     * grantType comes from the caller, and TokenManager passes refresh_token here.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("token")
    fun requestRefresh(
            @Field("client_id") clientId: String,
            @Field("refresh_token") refreshToken: String,
            @Field("grant_type") grantType: String): Call<Token>

    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("token")
    fun requestAuthCodeToken(
            @Field("client_id") clientId: String,
            @Field("code") code: String,
            @Field("code_verifier") codeVerifier: String,
            @Field("redirect_uri") redirectUri: String,
            @Field("grant_type") grantType: String): Call<Token>
}
