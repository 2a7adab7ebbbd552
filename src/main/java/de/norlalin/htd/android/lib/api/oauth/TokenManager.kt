/*
 * Manages the OAuth token lifecycle against the AppPrefs storage. The code exchange runs
 * asynchronously, while refresh and the limited-token fetch block the caller on the IO dispatcher.
 * logout revokes the refresh token in the background. Each call builds a fresh ServiceFactory and
 * API and takes its client id from TokenRequest, and stored tokens are stamped with the current
 * time in milliseconds.
 */
package de.norlalin.htd.android.lib.api.oauth

import de.norlalin.htd.android.lib.util.AppPrefs
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TokenManager {
    /**
     * Returns at once and discards the revoke result and any exception, so callers never learn
     * whether the server revoked the token. When no token is stored, it does nothing.
     */
    fun logout() {
        val token = AppPrefs.getStoredToken()
        if (token != null) {
            val request = TokenRequest.Factory.forRefreshToken(token.refreshToken)

            GlobalScope.launch(Dispatchers.IO) {
                val fac = ServiceFactory()
                val tokenApi = fac.createTokenService()
                val clientId = request.clientId
                val refreshToken = request.refreshToken!!
                try {
                    tokenApi.revokeToken(clientId, refreshToken).execute()
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Blocks until the request finishes and returns the raw response, successful or not. Only a
     * successful response with a body is timestamped and stored.
     */
    fun fetchTokenInfo(): Response<LimitedToken>? {
        return runBlocking(Dispatchers.IO) {
            var result: Response<LimitedToken>? = null
            val token = AppPrefs.getStoredToken()
            val orderService = ServiceFactory().createOrderService()
            val authorization = token.authorizationHeader
            result = orderService.requestLimitedToken(authorization).execute()
            if (result.isSuccessful) {
                val ciboLimitedToken = result.body()
                if (ciboLimitedToken != null) {
                    ciboLimitedToken.dateCreation = Calendar.getInstance().timeInMillis
                    AppPrefs.setCiboLimitedToken(ciboLimitedToken)
                }
            }
            result
        }
    }

    /**
     * Refreshes the stored token synchronously and stores the new one on success.
     */
    fun refreshStoredToken(): Response<Token>? {
        return runBlocking(Dispatchers.IO) {
            var result: Response<Token>? = null
            val token = AppPrefs.getStoredToken()
            // With no stored token or no refresh token, it returns null without a network call. A
            // thrown request also yields null.
            if (token?.refreshToken != null) {
                result = refreshToken(token)
                if (result != null && result.isSuccessful) {
                    val newToken = result.body()
                    if (newToken != null) {
                        // Copies the old token's client id onto the new token so that the stored
                        // token keeps it.
                        newToken.clientId = token.clientId
                        newToken.dateCreation = Calendar.getInstance().timeInMillis
                        saveToken(newToken)
                    }
                }
            }
            result
        }
    }

    /**
     * Returns null instead of throwing when execute fails. An unsuccessful HTTP response is still
     * returned.
     */
    private fun refreshToken(token: Token): Response<Token>? {
        var result: Response<Token>? = null
        val request = TokenRequest.Factory.forRefreshToken(token.refreshToken)
        val fac = ServiceFactory()
        val tokenApi = fac.createTokenService()
        val clientId = request.clientId
        val refreshToken = request.refreshToken!!
        val grantType = "refresh_token"

        try {
            result = tokenApi.requestRefresh(clientId, refreshToken, grantType).execute()
        } catch (e: Exception) {
        }

        return result
    }

    private fun saveToken(token: Token) {
        token.dateCreation = Calendar.getInstance().timeInMillis
        AppPrefs.setToken(token)
    }

    /**
     * Returns immediately, and the outcome arrives later through callback.
     */
    fun requestToken(authorizationCode: String, codeVerifier: String, redirectUri: String, callback: ErrorCallback<Token>) {
        val request = TokenRequest.Factory.forAuthorizationCode(authorizationCode, codeVerifier, redirectUri)
        val fac = ServiceFactory()
        val tokenApi = fac.createTokenService()
        val clientId = request.clientId
        // These !! cannot fail, because forAuthorizationCode sets code, codeVerifier and
        // redirectUri from non-null parameters.
        val code = request.code!!
        val tokenCodeVerifier = request.codeVerifier!!
        val tokenRedirectUri = request.redirectUri!!
        val grantType = request.grantType

        enqueue(tokenApi.requestAuthCodeToken(clientId, code, tokenCodeVerifier, tokenRedirectUri, grantType), callback)
    }

    /**
     * On success it stores the token and calls onResult, even with null when the body is empty. A
     * transport failure calls onError(null), so callbacks must accept a null error.
     */
    fun enqueue(call: Call<Token>, callback: ErrorCallback<Token>?) {
        call.enqueue(object : Callback<Token> {
            override fun onFailure(call: Call<Token>, t: Throwable) {
                callback?.onError(null)
            }

            override fun onResponse(call: Call<Token>, response: Response<Token>) {
                if (response.isSuccessful) {
                    val token = response.body()
                    if (token != null) {
                        token.clientId = token.authorizationHeader
                        token.dateCreation = Calendar.getInstance().timeInMillis
                        saveToken(token)
                    }
                    callback?.onResult(token)
                } else {
                    // Only reports an error when the server sent an error body
                    val errorBody = response.errorBody()
                    if (errorBody != null) {
                        val error = ErrorParser.parseError(errorBody)
                        // parseError may return null; onError then receives null and no status
                        // code is attached.
                        error?.errorCode = response.code()
                        callback?.onError(error)
                    }
                }
            }
        })
    }

}
