/*
 * Holds the parameters of an OAuth token request, with Gson names that match the form fields of
 * TokenApi. The Factory builds the authorization-code and refresh variants, and each takes its
 * client id from ServerUrls.AuthUrls.
 */
package de.norlalin.htd.android.lib.api.oauth

import com.google.gson.annotations.SerializedName
import de.norlalin.htd.android.lib.api.ServerUrls

class TokenRequest(@SerializedName("grant_type") val grantType: String) {

    @SerializedName("username")
    var username: String? = null

    @SerializedName("password")
    var password: String? = null

    @SerializedName("refresh_token")
    var refreshToken: String? = null

    @SerializedName("code")
    var code: String? = null

    @SerializedName("code_verifier")
    var codeVerifier: String? = null

    @SerializedName("redirect_uri")
    var redirectUri: String? = null

    @SerializedName("client_id")
    var clientId: String = ""

    /**
     * Equality and hashCode compare only grantType, so two refresh requests with different tokens
     * are equal. Keep both methods in step.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TokenRequest) return false

        if (grantType != other.grantType) return false

        return true
    }

    override fun hashCode(): Int {
        return grantType.hashCode()
    }

    /**
     * Prints only the grant type, so codes, tokens and passwords never appear in the string.
     */
    override fun toString(): String {
        return "TokenRequest(grantType=$grantType)"
    }

    companion object Factory {

        fun forAuthorizationCode(authorizationCode: String, codeVerifier: String, redirectUri: String): TokenRequest {
            val request = TokenRequest("authorization_code")
            // clientId is read from ServerUrls.AuthUrls when the request is built.
            request.clientId = ServerUrls.AuthUrls.getClientId()
            request.code = authorizationCode
            request.codeVerifier = codeVerifier
            request.redirectUri = redirectUri
            return request
        }

        /**
         * Leaves code, codeVerifier and redirectUri null. Only refreshToken and clientId are set
         * for refresh calls.
         */
        fun forRefreshToken(refreshToken: String): TokenRequest {
            val request = TokenRequest("refresh_token")
            request.refreshToken = refreshToken
            request.clientId = ServerUrls.AuthUrls.getClientId()
            return request
        }
    }
}
