/*
 * Shows the login page in a WebView and finishes the login once the view model has a token. It
 * clears cookies and cache, loads the view model's auth URL and lets the view model intercept the
 * callback redirect. When a token arrives, it calls CheckInManager.ensureLoggedIn and launches an
 * unlock network request. The DownloadCallback onResult then either shows an error dialog or saves
 * the registration, loads organisation features, subscribes to messaging topics and navigates
 * according to loginArguments.navTo. handledResult is shared by the token and error observers so
 * that a value LiveData delivers again is not handled twice.
 */
package de.norlalin.htd.android.lib.api.oauth

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import de.norlalin.htd.android.lib.BaseFragment
import de.norlalin.htd.android.lib.ConnectorRouter
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.WaitingFeaturesFragment
import de.norlalin.htd.android.lib.cibo.CheckInManager
import de.norlalin.htd.android.lib.database.HandyTicketDatabase
import de.norlalin.htd.android.lib.dialog.ErrorDialogs
import de.norlalin.htd.android.lib.dialog.FingerprintDialogs
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel
import de.norlalin.htd.android.lib.messages.FirebaseMessagingHelper
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginArguments
import de.norlalin.htd.android.lib.network.DownloadCallback
import de.norlalin.htd.android.lib.network.RequestLauncher
import de.norlalin.htd.android.lib.network.data.NetworkRequest
import de.norlalin.htd.android.lib.security.fingerprint.FingerprintSupport
import de.norlalin.htd.android.lib.util.CredentialStore
import de.norlalin.htd.android.lib.util.ProcessDataHandler
import de.norlalin.htd.android.lib.util.StringUtils
import de.norlalin.htd.android.payment.logpay.LogPayManager
import de.norlalin.htd.android.payment.logpay.ui.CCDirectPaymentFragment
import de.norlalin.htd.android.payment.paypal.PayPalWaitBuyFragment

class LoginWebFragment : BaseFragment(), DownloadCallback {

    /**
     * The same instance serves the observers, the redirect check and the auth URL, so the verifier
     * in the URL matches the one used in the code exchange.
     */
    private val viewModel: LoginViewModel by lazy {
        getViewModel(LoginViewModel::class.java)
    }
    /**
     * Assigned in onCreate from the bundle that newInstance builds; reading it earlier throws.
     */
    lateinit var loginArguments: LoginArguments
    /**
     * Last token or error object acted on, compared by identity; a new object of either kind
     * replaces it.
     */
    private var handledResult: Any? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        loginArguments = LoginArguments.fromBundle(arguments)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_web_login, container, false)
    }

    override fun onStop() {
        super.onStop()

        hideKeyboard()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.result.observe(viewLifecycleOwner, {
            it?.let {
                // A token this fragment already handled is redelivered when the view is recreated.
                if (it === handledResult) return@let
                handledResult = it
                // Runs before the unlock request, whose outcome arrives in onResult.
                CheckInManager.ensureLoggedIn()
                unlockUser()
            }
        })

        // A failed token request shows the server's description, or the default text without one.
        viewModel.error.observe(viewLifecycleOwner) {
            if (it === handledResult) return@observe
            handledResult = it
            // it.errorDescription is what the dialog shows.
            ErrorDialogs.showDownloadInitError(activity, it.errorDescription)
        }

        setupWebView()
    }

    private fun unlockUser() {
        // setSession(this) passes this fragment, which implements DownloadCallback. The request
        // sends the stored PIN as the client id and has authentication turned off.
        RequestLauncher.launch(
            NetworkRequest.NetworkRequestBuilder()
                .setSession(this)
                .setProcessName("generic.FreischaltenProzess")
                .setMethod("nutzerFreischalten")
                .setClientId(CredentialStore.getStoredPin())
                .disableAuthentication()
                .build()
        )
    }

    @Suppress("DEPRECATION")
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val cookieManager: CookieManager = CookieManager.getInstance()
        // Clearing cookies and the cache means an earlier web session is not reused, so the login
        // page starts fresh.
        cookieManager.removeSessionCookies {  }
        cookieManager.removeAllCookies {  }

        val webView : WebView = requireView().findViewById(R.id.web_view)
        webView.clearCache(true)
        webView.settings.javaScriptEnabled = true
        webView.webChromeClient = WebChromeClient()
        // On key down, Back first steps back through the web history. Returning false otherwise
        // leaves the key to the activity, so Back on the first page leaves the screen.
        webView.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                val webview = v as WebView
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> if (webview.canGoBack()) {
                        webview.goBack()
                        return@setOnKeyListener true
                    }
                }
            }
            false
        }
        webView.webViewClient = object : WebViewClient() {
            // Returning true when handleRedirect matches stops the WebView from loading the
            // callback URL; any other URL loads normally.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url.toString()
                return viewModel.handleRedirect(url)
            }

            // Older overload that takes a plain string; it routes through the same redirect check.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return viewModel.handleRedirect(url)
            }
        }
        // Building the URL here is where the lazy verifier and challenge are first created, unless
        // a redirect came first.
        webView.loadUrl(viewModel.buildAuthUrl())
    }

    override fun getScreenName(): String = "LoginWeb"

    override fun onResult(result: String?) {
        // A stored error with a valid message means the unlock failed. The error message becomes
        // the dialog title, and the raw result string becomes the sub-message.
        val lastError = ProcessDataHandler.takeErrorResponse()
        val errorMessage = if (lastError != null) lastError.message else ""

        if (StringUtils.isValid(errorMessage)) {
            ErrorDialogs.showError(
                ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(activity)
                    .setSubMessage(result)
                    .setTitle(errorMessage)
                    .setMessage(getString(R.string.msg_FehlerVerarb))
                    .build()
            )
        } else {
            // Saves the "uid" config value from the database with an empty second field.
            CredentialStore.saveRegistration(
                HandyTicketDatabase.getInstance(ConnectorRouter.getAppContext()).getConfigValue("uid"),
                ""
            )
            LogPayManager.getInstance().loadOrganisationFeatures(context)
            FirebaseMessagingHelper.getInstance().subscribeTopics()
            navigateToNext()
        }
    }

    private fun navigateToNext() {
        val navTo: String = loginArguments.navTo
        // When fingerprint is available, navigation waits until the activation dialog is
        // dismissed; otherwise it happens at once.
        if (FingerprintSupport.isFingerprintAvailable(activity)) FingerprintDialogs.showActivateFingerprint(
            activity,
            object : DefaultDialogListener() {
                override fun onDismiss() {
                    navigate(navTo)
                }
            })
        else navigate(navTo)
    }

    private fun navigateBack() {
        val startPoint = loginArguments.startPoint
        // Without an activity there is nothing to pop, so the method returns without navigating.
        val supportFragmentManager = activity?.supportFragmentManager ?: return

        // A blank start point falls back to a back press. Otherwise popBackStack with flag 0
        // removes entries above the named one and keeps that entry itself.
        if (StringUtils.isBlank(startPoint)) {
            systemCallbackA?.onBackPressed()
        } else {
            supportFragmentManager.popBackStack(startPoint, 0)
        }
    }

    private fun navigate(navTo: String) {
        val parentActivity = systemCallbackA

        // A navTo value not listed here does nothing and leaves the login screen shown.
        when (navTo) {
            "home" -> {
                navigationListener?.selectMenuItem(R.id.btn_Home)
            }
            "ccd" -> {
                // The back press closes the login screen first, so the payment screen opens in its
                // place with currency, price and ticket.
                parentActivity?.onBackPressed()

                val navigationModel = loginArguments.navigationModel
                val bundle = Bundle()

                if (navigationModel != null) {
                    bundle.putString("currency", navigationModel.currency)
                    bundle.putString("price", navigationModel.price)
                    bundle.putString("ticket", navigationModel.ticket)
                }

                navigateTo(CCDirectPaymentFragment().apply { arguments = bundle })
            }
            "byname" -> {
                navigateBack()
            }
            "waitscreen" -> {
                // Unlike "ccd", the login screen is not closed first, and only currency and price
                // are passed.
                val navigationModel = loginArguments.navigationModel
                val bundle = Bundle()

                if (navigationModel != null) {
                    bundle.putString("currency", navigationModel.currency)
                    bundle.putString("price", navigationModel.price)
                }

                navigateTo(PayPalWaitBuyFragment().apply { arguments = bundle })
            }
            "dt_abo" -> {
                // Pops only the top back-stack entry before selecting the menu item.
                requireActivity().supportFragmentManager.popBackStack()
                navigationListener?.selectMenuItem(881)
            }
            "dt_abo_manage", "abo" -> {
                requireActivity().supportFragmentManager.popBackStack()
                navigateTo(WaitingFeaturesFragment())
            }
            "back" -> {
                parentActivity?.onBackPressed()
            }
        }
    }

    companion object {

        /**
         * Stores the arguments as a bundle so onCreate can rebuild them, including after the
         * fragment is recreated.
         */
        fun newInstance(loginArguments: LoginArguments): LoginWebFragment =
            LoginWebFragment().apply {
                arguments = LoginArguments.toBundle(loginArguments)
            }
    }
}
