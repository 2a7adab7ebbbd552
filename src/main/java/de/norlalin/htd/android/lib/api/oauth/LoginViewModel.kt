/*
 * Runs an OAuth authorization-code login with a PKCE S256 challenge. buildAuthUrl produces the URL
 * the web view opens. handleRedirect takes the code out of the callback URL, and exchangeCode
 * passes it with the verifier to TokenManager. TokenManager reports back through onResult and
 * onError, which feed the two LiveData fields. The verifier is created once per view model and the
 * challenge is derived from it, so the auth URL and the token request always use a matching pair.
 */
package de.norlalin.htd.android.lib.api.oauth

import android.util.Base64
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import de.norlalin.htd.android.lib.api.ServerUrls
import de.norlalin.htd.android.lib.util.VerbundHolder
import java.security.MessageDigest
import java.security.SecureRandom

class LoginViewModel : ViewModel(), ErrorCallback<Token> {

    /**
     * Read-only view of mutableResult; only onResult writes to it.
     */
    val result: LiveData<Token> get() = mutableResult
    private val mutableResult: MutableLiveData<Token> = MutableLiveData()

    /**
     * Set when the token request fails; an empty ErrorResponse when the server sent no error body.
     */
    val error = MutableLiveData<ErrorResponse>()

    private val redirectUri: String = "auth://callback"
    private val scope: String = "openid"
    private val responseType:String = "code"

    /**
     * Lazy, so one random verifier exists per view model instance, whether buildAuthUrl or
     * exchangeCode reads it first.
     */
    private val codeVerifier: String by lazy { generateVerifier() }
    private val codeChallenge: String by lazy { sha256Base64(codeVerifier) }

    fun handleRedirect(url: String?): Boolean {
        // Takes everything after the first "code=" up to the next parameter. Any other URL returns
        // false and loads normally.
        return if (url != null && url.startsWith(redirectUri) && url.contains("code=")) {
            val code = url.substringAfter("code=").substringBefore("&").substringBefore("#")
            exchangeCode(code)
            true
        } else {
            false
        }
    }

    private fun exchangeCode(code: String) {
        // Passes this view model as the callback, so the outcome returns through onResult or
        // onError.
        TokenManager().requestToken(code, codeVerifier, redirectUri, this)
    }

    override fun onResult(data: Token?) {
        // A null token is dropped, so observers see no new value.
        data?.let {
            mutableResult.value = it
        }
    }

    override fun onError(errorResponse: ErrorResponse?) {
        error.value = errorResponse ?: ErrorResponse()
    }

    /**
     * 32 random bytes encode to 43 URL-safe base64 characters without padding or line breaks.
     */
    private fun generateVerifier(): String {
        val sr = SecureRandom()
        val code = ByteArray(32)
        sr.nextBytes(code)
        return Base64.encodeToString(
            code,
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        )
    }

    fun buildAuthUrl(): String {
        return StringBuffer(ServerUrls.AuthUrls.getAuthUrl())
            .append("?client_id=" + ServerUrls.AuthUrls.getClientId())
            .append("&redirect_uri=" + redirectUri)
            .append("&response_type=" + responseType)
            .append("&scope=" + scope)
            .append("&code_challenge=" + codeChallenge)
            .append("&code_challenge_method=S256")
            .append("&orgId=" + VerbundHolder.getVerbundId())
            .toString()
    }

    /**
     * Hashes the ASCII bytes of the verifier to a 32-byte SHA-256 digest and encodes it the same
     * way as the verifier, giving 43 characters.
     */
    private fun sha256Base64(codeVerifier: String): String {
        val bytes = codeVerifier.toByteArray(charset("ASCII"))
        val messageDigest: MessageDigest = MessageDigest.getInstance("SHA-256")
        messageDigest.update(bytes, 0, bytes.size)
        val digest: ByteArray = messageDigest.digest()
        return Base64.encodeToString(
            digest,
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        )
    }
}
