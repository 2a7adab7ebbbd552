/*
 * Keeps one process-wide controller from the cibo library and routes check-in, check-out, login
 * and logout through it. The controller is created when the object is first used and again by
 * initialize, which also registers the notification builder, sets an access token when the
 * database holds a uid and resumes a trip in progress. checkIn and checkOut first call
 * ensureAuthorized to put an access token on the controller, and throw OAuthException if none
 * could be set. LoggingDelegate writes the latest check-in, check-out and notification data here,
 * and callers such as checkOutFromNotification read it back.
 */
package de.norlalin.htd.android.lib.cibo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import de.norlalin.htd.android.lib.api.ServerUrls
import de.norlalin.htd.android.lib.api.oauth.LimitedToken
import de.norlalin.htd.android.lib.api.oauth.OAuthException
import de.norlalin.htd.android.lib.api.oauth.ServiceFactory
import de.norlalin.htd.android.lib.api.oauth.TokenManager
import de.norlalin.htd.android.lib.database.HandyTicketDatabase
import de.norlalin.htd.android.lib.util.AppContext
import de.norlalin.htd.android.lib.util.AppPrefs
import de.norlalin.htd.android.lib.util.ProcessDataHandler

import net.mentz.cibo.CheckInData
import net.mentz.cibo.CheckOutData
import net.mentz.cibo.Controller
import net.mentz.cibo.ControllerFactory
import net.mentz.cibo.Notification
import net.mentz.cibo.Stop

object CheckInManager {
    /** The Java callers' name for this object. */
    @JvmField val instance: CheckInManager = this

    /**
     * Set by LoggingDelegate.onDidCheckOut along with checkOutData; clearData resets it.
     */
    var checkInData: CheckInData? = null
    /**
     * Stays null when creation failed; most calls below use ?. and do nothing in that case.
     */
    var controller: Controller? = null
        private set
    var checkOutData: CheckOutData? = null
    /**
     * Set by LoggingDelegate.onDisplayNotification; checkOutFromNotification checks out at its
     * stop.
     */
    var notification: Notification? = null

    fun clearData(){
        checkInData = null
        checkOutData = null
        notification = null
    }

    // create new controller, creation will fail if mentz cibo library is not implemented
    @get:JvmName("isAvailable")
    var available = createController()
        private set

    /**
     * On success it replaces controller and returns true. On failure it prints the stack trace,
     * leaves controller unchanged and returns false. NoClassDefFoundError needs its own catch
     * because it is an Error, not an Exception.
     */
    fun createController() : Boolean {
        try {
            val url = ServerUrls.CiboUrls.getCiboBaseUrl()
            val context = AppContext.getApplication()
            // The new LoggingDelegate gets the controller callbacks, which is how check-out and
            // notification data reach this object.
            controller = ControllerFactory.create("vrr", "classic", url, context, LoggingDelegate())
            return true
        }
        catch (e: NoClassDefFoundError){
            e.printStackTrace()
            return false
        }
        catch (e: Exception){
            e.printStackTrace()
            return false
        }
    }

    fun initialize() {
        createController()

        if(controller !== null) {
            ControllerFactory.setServiceNotificationBuilder(CiboServiceNotificationBuilder())
            ControllerFactory.setConsoleLoggingEnabled(false)

            // An access token is set up only when the database holds a uid, using the 8-hour value
            // of ensureLoggedIn.
            if (HandyTicketDatabase.getInstance(AppContext.getApplication()).hasUid()) ensureLoggedIn()

            when(controller!!.isCheckedIn()){
                true -> controller!!.resumeCurrentTrip()
                false -> {}
            }
        }
    }

    fun isCheckedIn() : Boolean{
        // Comparing with true turns a missing controller (null) into false.
        return controller?.isCheckedIn() == true
    }

    fun hasAccessToken() : Boolean{
        // A missing controller gives null, which TextUtils.isEmpty treats as empty, so the result
        // is false.
        return !TextUtils.isEmpty(controller?.getAccessToken())
    }

    fun clearAccessToken() {
        // If the delete throws, only the stack trace is printed.
        if(available) try{ controller?.deleteAccessToken() } catch (e: Exception){e.printStackTrace()}
    }

    /**
     * Ensures an access token is set on the controller
     */
    fun ensureLoggedIn() {
        ensureAuthorized(8)
    }

    fun checkIn(checkInData: CheckInData) {
        // Check-in passes 8 hours to the expiry check, while checkOut uses the default of 1. A
        // false result aborts before the controller is used.
        if (!ensureAuthorized(8)) {
            throw OAuthException()
        }
        controller?.checkIn(checkInData)
    }

    fun checkOut(stop: Stop) {
        if (!ensureAuthorized()) {
            throw OAuthException()
        }
        controller?.checkOut(stop)
    }

    fun checkOutFromNotification() {
        // Does nothing when no notification is stored or it has no stop; otherwise checkOut may
        // throw OAuthException.
        CheckInManager.notification?.let {
            it.stop?.let { stop ->
                checkOut(stop)
            }
        }
    }

    fun logout() {
        // Errors from cancelling are ignored. Then cancelActiveOrder is sent asynchronously with
        // the stored token's header, and VoidCallback discards its outcome.
        controller?.cancelCheckIn(NoOpErrorHandler)

        val ticket = AppPrefs.getStoredToken()
        val orderService = ServiceFactory().createOrderService()
        orderService.cancelActiveOrder(ticket.authorizationHeader).enqueue(VoidCallback())
    }

    fun addDelegate(delegate: Controller.Delegate) {
        controller?.addDelegate(delegate)
    }

    fun removeDelegate(delegate: Controller.Delegate) {
        controller?.removeDelegate(delegate)
    }

    fun requestLocationPermission(fragment: Fragment): Boolean {
        // The permission counts as missing only when both fine and coarse location are denied;
        // either one granted returns true.
        val notGranted = PackageManager.PERMISSION_GRANTED !=
            ContextCompat.checkSelfPermission(fragment.requireContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) &&
                PackageManager.PERMISSION_GRANTED !=
                ContextCompat.checkSelfPermission(fragment.requireContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION)
        if (notGranted) {
            // The result arrives later in the fragment under request code 111; false tells the
            // caller to wait for it.
            fragment.requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION
                , Manifest.permission.ACCESS_FINE_LOCATION), 111)
            return false
        }
        return true
    }

    /**
     * Ensure a limited access token is set on the cibo controller.
     * A new token is requested when the stored one can't be used.
     * @param leftToExpiryFrequencyInHours passed to the stored token's expiry check
     */
    fun ensureAuthorized(leftToExpiryFrequencyInHours: Int = 1): Boolean {
        // Returns false without touching the controller when the organisation's features do not
        // enable limited access tokens.
        var token: LimitedToken?
        if (ProcessDataHandler.getOrganisationFeatures().useLimitedAccessToken()) {
            //use limited access token whenever available
            token =  AppPrefs.getCiboLimitedToken()
            val accessToken = token?.accessToken
            if(token != null && !accessToken.isNullOrBlank() && token.isExpired() && token.isExpiringWithin(leftToExpiryFrequencyInHours)){
                controller?.setAccessToken(token.accessToken,token.expiresIn)
                return true
            }

            //request a new limited access token when the stored one can't be used
            var successful = false
            // The response is returned directly rather than through a callback. A null or failed
            // response, or an empty body, leaves successful false.
            val response = TokenManager().fetchTokenInfo()
            if (response?.isSuccessful == true) {
                response.body()?.let { authTokenInfo ->
                    controller?.setAccessToken(authTokenInfo.accessToken,authTokenInfo.expiresIn)
                    successful = true
                }
            }
            return successful
        }
        return false
    }
}
