/*
 * Holds the fixed Google Pay settings that the request factory reads: the card networks, the auth
 * methods, the per-merchant tokenization parameters, and a wallet environment chosen from whether
 * the server host is production.
 */
package de.norlalin.htd.android.payment.gpay

import com.google.android.gms.wallet.WalletConstants
import de.norlalin.htd.android.lib.api.ServerUrls

/**
 * Google Pay configuration: wallet environment, allowed card networks and
 * authentication methods, and the gateway tokenization parameters.
 */
internal object GPayConfig {
    /**
     * Computed once when the object is initialized, so this value stays the same for the rest of
     * the process.
     */
    @JvmField
    val walletEnvironment: Int =
        if (ServerUrls.isProductionHost()) WalletConstants.ENVIRONMENT_PRODUCTION else WalletConstants.ENVIRONMENT_TEST

    @JvmField
    val allowedCardNetworks: List<String> = listOf("AMEX", "MASTERCARD", "VISA")

    @JvmField
    val allowedAuthMethods: List<String> = listOf("CRYPTOGRAM_3DS")

    fun buildTokenizationParameters(merchantId: String): Map<String, String> {
        val params: Map<String, String> = mapOf(
            "gateway" to "logpay",
            "gatewayMerchantId" to merchantId
        )

        return params
    }
}
