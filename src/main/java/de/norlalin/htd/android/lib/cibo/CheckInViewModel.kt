/*
 * Manages a CiBo check-in flow. It loads payment methods and nearby stops, reserves an order over
 * an HTTP order service, and then hands check-in and check-out to the shared CheckInManager.
 * Results of check-in and check-out come back asynchronously through a Controller.Delegate and are
 * published through LiveData. The delegate is registered in init and removed in onCleared.
 * selectedStop must hold a stop before placeOrder or buildCheckInData runs, and selectedPayment
 * must be set or placeOrder sends nothing; the loading flag is raised before each request and
 * cleared by its callback.
 */
package de.norlalin.htd.android.lib.cibo

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.api.oauth.OAuthException
import de.norlalin.htd.android.lib.api.oauth.ServiceFactory
import de.norlalin.htd.android.lib.cibo.model.CheckInPayload
import de.norlalin.htd.android.lib.cibo.model.CheckInRequest
import de.norlalin.htd.android.lib.cibo.model.ErrorResponse as ReserveErrorResponse
import de.norlalin.htd.android.lib.cibo.model.ReserveResponse
import de.norlalin.htd.android.lib.network.DownloadCallback
import de.norlalin.htd.android.lib.network.ErrorResponse
import de.norlalin.htd.android.lib.network.RequestLauncher
import de.norlalin.htd.android.lib.network.data.ProcessRequestFactory
import de.norlalin.htd.android.lib.util.AppContext
import de.norlalin.htd.android.lib.util.AppPrefs
import de.norlalin.htd.android.lib.util.LogHelper
import de.norlalin.htd.android.lib.util.ProcessDataHandler
import de.norlalin.htd.android.lib.util.StringUtils
import de.norlalin.htd.android.lib.util.VerbundHolder
import de.norlalin.htd.android.payment.PaymentMethod
import de.norlalin.htd.android.payment.PaymentMethodsResponse
import net.mentz.cibo.CheckInData
import net.mentz.cibo.CheckOutData
import net.mentz.cibo.CommonOption
import net.mentz.cibo.Controller
import net.mentz.cibo.Error
import net.mentz.cibo.Notification
import net.mentz.cibo.Stop
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CheckInViewModel : ViewModel() {

    /**
     * Error code that placeOrder looks for in a 400 reserve response; a match is shown as the
     * localized active-order text instead of the server's message.
     */
    private val activeOrderKey = "user.has.active.order"

    /**
     * Receives CheckInManager outcomes; every check-in or check-out callback clears loading before
     * publishing, a successful check-in stores the checked-in marker in AppPrefs and a successful
     * check-out clears it.
     */
    private val controllerDelegate: Controller.Delegate = object : Controller.Delegate {
        override fun onDisplayNotification(notification: Notification) {
        }

        override fun onDidLogin() {}
        override fun onDidLogout() {}
        override fun onDidCheckIn(forRequest: CheckInData, ticket: net.mentz.cibo.Ticket) {
            LogHelper.error("Ee", "onDidCheckIn: ")
            this@CheckInViewModel.ticket.value = ticket
            setLoading(false)
            AppPrefs.storeCheckedInKvp()
        }

        override fun onDidCheckOut(data: CheckOutData, checkInData: CheckInData) {
            LogHelper.error("Ee", "onDidCheckOut: ")
            this@CheckInViewModel.checkOutAndInResult.value = Pair(data, checkInData)
            setLoading(false)

            AppPrefs.clearCheckedInKvp()
        }

        // A failed check-in also logs the manager out before the error text is published.
        override fun onCheckInFailed(error: Error) {
            // Show error message
            LogHelper.error("Ee", "onCheckInFailed: ")
            CheckInManager.instance.logout()
            setLoading(false)
            errorMessage.value = error.message
        }

        override fun onCheckOutFailed(error: Error) {
            // Show error message
            LogHelper.error("Ee", "onCheckOutFailed: ")
            // With selectedStop cleared, a later checkIn call is a no-op until a stop is selected
            // again.
            selectedStop.value = null
            setLoading(false)
            errorMessage.value = error.message
        }

        override fun onLoginFailed(error: Error) {
            errorMessage.value = error.message
        }
    }

    // -------- LiveData --------
    val paymentMethods = MutableLiveData<List<PaymentMethod>>()
    val stops = MutableLiveData<List<Stop>>()
    val selectedStop = MutableLiveData<Stop?>()
    val ticket = MutableLiveData<net.mentz.cibo.Ticket?>()
    val checkInResult = MutableLiveData<ReserveResponse?>()
    val checkOutAndInResult = MutableLiveData<Pair<CheckOutData, CheckInData>>()
    /**
     * Plain field rather than LiveData; placeOrder reads it once and does nothing when it is null.
     */
    var selectedPayment: PaymentMethod? = null
    val loading = MutableLiveData(false)
    val errorMessage = MutableLiveData<String>()

    /**
     * Kept registered for the whole life of this ViewModel and removed in onCleared, so the
     * manager stops calling into a cleared instance.
     */
    init {
        CheckInManager.instance.addDelegate(controllerDelegate)
    }

    // -------- API Calls --------
    fun loadPaymentMethods() {
        // onProgress raises loading and hideProgress lowers it; onResult ignores its string
        // argument and reads both the error and the parsed methods from ProcessDataHandler.
        val requestDef =
            ProcessRequestFactory.fetchCiboPaymentMethods(object : DownloadCallback {
                override fun onResult(result: String?) {
                    val errorRsp: ErrorResponse? = ProcessDataHandler.takeErrorResponse()
                    // A missing error response becomes an empty message, so only an error message
                    // that StringUtils.isValid accepts stops before the methods are read.
                    val errorMsg: String? = if (errorRsp != null) errorRsp.message else ""
                    if (StringUtils.isValid(errorMsg)) {
                        errorMessage.value = errorMsg
                        return
                    }
                    val resultObj: PaymentMethodsResponse =
                        ProcessDataHandler.getPaymentMethods()
                    paymentMethods.value = resultObj.paymentMethodsExceptCoupon
                }

                override fun hideProgress() {
                    setLoading(false)
                }

                override fun onProgress(progress: String?) {
                    setLoading(true)
                }

            }).build()

        RequestLauncher.launch(requestDef)
    }

    fun loadStops() {
        // Stops are queried only once; when a list is already present it goes to refreshLiveData
        // instead, and with no controller nothing happens.
        if (stops.value.isNullOrEmpty()) {
            CheckInManager.instance.controller?.getNearbyStops { result, error ->
                stops.value = result
                if (error != null) {
                    errorMessage.value = error.message
                }
                LogHelper.info("CiBo", "stops: ${result?.size}  ${error?.message}")
            }
        } else {
            stops.refreshLiveData()
        }
    }

    fun showTechnicalError() {
        errorMessage.value =
            AppContext.application.getString(R.string.htapi_err_technical)
    }



    /**
     * Precondition: selectedStop must be non-null or the !! throws; dogs is always 0 and the only
     * common option is kvpOrgId set to the VerbundHolder id as text.
     */
    fun buildCheckInData(passengers: PassengerCounts): CheckInData {
        val kvpId = VerbundHolder.verbundId.toString()
        val kvp = CommonOption(key = "kvpOrgId", value = kvpId)
        val listCommonOption = mutableListOf<CommonOption>()
        listCommonOption.add(kvp)

        return CheckInData(
            stop = selectedStop.value!!,
            adults = passengers.adults,
            children = passengers.children,
            dogs = 0,
            bikes = passengers.bikes,
            firstClass = passengers.firstClass,
            null,
            commonOption = listCommonOption
        )
    }

    /**
     * Reserves an order first, then checks in at once when the reply carries no payment URL;
     * otherwise the reply is only published in checkInResult. The payload is built before
     * selectedPayment is checked, so a missing stop throws even when no payment is selected.
     */
    fun placeOrder(passengers: PassengerCounts) {
        val token = AppPrefs.getStoredToken()

        val input = CheckInPayload.fromCheckInData(buildCheckInData(passengers))
        selectedPayment?.let {
            setLoading(true)
            // Type is fixed to "HTD"; the selected method's id goes into the field named String.
            val paymentMethod = de.norlalin.htd.android.lib.cibo.model.PaymentMethod(
                type = "HTD", String = it.id
            )

            val req = CheckInRequest(
                checkInPayload = input,
                paymentMethod = paymentMethod
            )

            ServiceFactory().createOrderService()
                .reserveOrder(token.authorizationHeader, req).enqueue(object :
                    Callback<ReserveResponse> {
                    override fun onFailure(call: Call<ReserveResponse>, t: Throwable) {
                        setLoading(false)
                        showTechnicalError()
                    }

                    override fun onResponse(
                        call: Call<ReserveResponse>,
                        response: Response<ReserveResponse>
                    ) {
                        setLoading(false)
                        if (response.isSuccessful) {
                            checkInResult.value = response.body()
                            // Example: a body whose urlToPsp is blank triggers checkIn with the
                            // same passenger counts; a non-blank URL stops here.
                            if (StringUtils.isBlank(checkInResult.value?.urlToPsp))
                                checkIn(passengers)

                        } else {

                            // Only 400 bodies are parsed; a code equal to activeOrderKey gives
                            // cibo_err_active_order, any other non-empty code shows the server
                            // message, and a null body, empty code or other status gives the
                            // technical error.
                            if (response.code() == 400) {
                                val gson = Gson()
                                val error = gson.fromJson(
                                    response.errorBody()?.charStream(),
                                    ReserveErrorResponse::class.java
                                )
                                if (error != null && StringUtils.isValid(error.code)) {
                                    errorMessage.value = if (error.code == activeOrderKey) {
                                        AppContext.application.getString(R.string.cibo_err_active_order)
                                    } else error.message

                                } else
                                    showTechnicalError()
                            } else {
                                showTechnicalError()
                            }
                        }
                    }

                })
        }
    }

    fun setLoading(loading: Boolean) {
        this.loading.value = loading
    }

    // -------- CIBo Controller Actions --------
    fun checkIn(passengers: PassengerCounts) {
        // Without a selected stop nothing happens and loading is left unchanged; on success or
        // failure the delegate clears loading, and only an OAuthException is handled here.
        selectedStop.value?.let { stop ->
            setLoading(true)
            try {
                CheckInManager.instance.checkIn(buildCheckInData(passengers))
            } catch (e: OAuthException) {
                setLoading(false)
                showTechnicalError()
            }
        }
    }

    /**
     * Unlike checkIn, the stop is passed in, so this does not depend on selectedStop.
     */
    fun checkOut(stop: Stop) {

        setLoading(true)
        try {
            CheckInManager.instance.checkOut(stop)
        } catch (e: OAuthException) {
            setLoading(false)
            showTechnicalError()
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Removing the delegate first means no late callback writes into this model after it is
        // cleared.
        CheckInManager.instance.removeDelegate(controllerDelegate)
        setLoading(false)
    }
}
