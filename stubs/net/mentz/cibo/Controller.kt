// Stand-in for net.mentz.cibo.Controller of the check-in/be-out SDK (served nowhere), written from
// the app's calls: it logs in with the access token it is given, checks in at a stop with the
// passengers and options given (the ticket is made from that data), checks out at a stop, keeps
// the current trip and the trips made (in its own preferences, so a new controller resumes them),
// lists nearby stops and calls its delegates on the main thread. It bills nothing: the price of
// every trip stays 0.
package net.mentz.cibo

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class Controller internal constructor(private val context: Context, delegate: Controller.Delegate) {

    interface Delegate {
        fun onDidLogin()
        fun onDidLogout()
        fun onLoginFailed(error: Error)
        fun onDidCheckIn(forRequest: CheckInData, ticket: Ticket)
        fun onCheckInFailed(error: Error)
        fun onDidCheckOut(data: CheckOutData, checkInData: CheckInData)
        fun onCheckOutFailed(error: Error)
        fun onDisplayNotification(notification: Notification)
    }

    private val prefs = context.getSharedPreferences("net.mentz.cibo", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val delegates = CopyOnWriteArrayList<Delegate>(listOf(delegate))

    var currentCheckInData: CheckInData? = load("checkInData", CheckInData::class.java)
        private set
    var currentTicket: Ticket? = load("ticket", Ticket::class.java)
        private set

    fun isCheckedIn(): Boolean = currentTicket != null && currentCheckInData != null

    /** Shows the running trip again, e.g. after the app process was restarted. */
    fun resumeCurrentTrip() {
        val data = currentCheckInData ?: return
        val ticket = currentTicket ?: return
        showTripNotification(data, ticket)
    }

    /** The access token, or null when none is set or it has expired. */
    fun getAccessToken(): String? {
        val token = prefs.getString("accessToken", null) ?: return null
        return if (prefs.getLong("accessTokenExpiry", 0) > System.currentTimeMillis()) token else null
    }

    /** Logs in with the given token, valid for expiresIn seconds. */
    fun setAccessToken(token: String, expiresIn: Int) {
        if (token.isBlank() || expiresIn <= 0) {
            notifyDelegates { it.onLoginFailed(Error("Invalid access token")) }
            return
        }
        prefs.edit().putString("accessToken", token)
            .putLong("accessTokenExpiry", System.currentTimeMillis() + expiresIn * 1000L).apply()
        notifyDelegates { it.onDidLogin() }
    }

    fun deleteAccessToken() {
        prefs.edit().remove("accessToken").remove("accessTokenExpiry").apply()
        notifyDelegates { it.onDidLogout() }
    }

    fun addDelegate(delegate: Delegate) {
        if (!delegates.contains(delegate)) delegates.add(delegate)
    }

    fun removeDelegate(delegate: Delegate) {
        delegates.remove(delegate)
    }

    fun checkIn(data: CheckInData) {
        val error = when {
            getAccessToken() == null -> "Not logged in"
            isCheckedIn() -> "Already checked in"
            data.numAdults + data.numChildren <= 0 -> "No passengers"
            else -> null
        }
        if (error != null) {
            notifyDelegates { it.onCheckInFailed(Error(error)) }
            return
        }
        val tripId = UUID.randomUUID().toString()
        val validFrom = now()
        val payload = "$tripId;${data.stop.globalId};$validFrom;${data.numAdults};${data.numChildren};" +
                "${data.numBikes};${if (data.firstClass) 1 else 2}"
        val ticket = Ticket(validFrom, qrCode(payload), tripId,
            claim("name") ?: claim("preferred_username") ?: "", claim("birthdate"))
        currentCheckInData = data
        currentTicket = ticket
        prefs.edit().putString("checkInData", gson.toJson(data)).putString("ticket", gson.toJson(ticket)).apply()
        showTripNotification(data, ticket)
        notifyDelegates { it.onDidCheckIn(data, ticket) }
    }

    fun checkOut(stop: Stop) {
        val data = currentCheckInData
        val ticket = currentTicket
        if (getAccessToken() == null || data == null || ticket == null) {
            val error = Error(if (data == null || ticket == null) "Not checked in" else "Not logged in")
            notifyDelegates { it.onCheckOutFailed(error) }
            return
        }
        val checkOutData = CheckOutData(ticket.validFrom, now(), data.stop, stop, 0.0)
        val trips = history() + MyTicket(2, checkOutData.checkInTime, checkOutData.checkOutTime,
            data.stop.name, stop.name, checkOutData.price)
        prefs.edit().putString("trips", gson.toJson(trips)).apply()
        endTrip()
        notifyDelegates { it.onDidCheckOut(checkOutData, data) }
    }

    /** Drops the running check-in without a trip; the callback gets an error if there was none. */
    fun cancelCheckIn(callback: (Error?) -> Unit) {
        val running = isCheckedIn()
        endTrip()
        mainHandler.post { callback(if (running) null else Error("Not checked in")) }
    }

    /** Stops within 1.5 km of the device's last known location, nearest first. */
    fun getNearbyStops(callback: (List<Stop>?, Error?) -> Unit) {
        val location: Location? = try {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            mainHandler.post { callback(null, Error("Location permission missing")) }
            return
        }
        if (location == null) {
            mainHandler.post { callback(null, Error("Location not available")) }
            return
        }
        val result = FloatArray(1)
        val stops = STOPS.map { (stop, lat, lon) ->
            Location.distanceBetween(location.latitude, location.longitude, lat, lon, result)
            Pair(stop, result[0])
        }.filter { it.second <= 1500f }.sortedBy { it.second }.map { it.first }
        mainHandler.post { callback(stops, null) }
    }

    /** The trips with a departure between start and end (yyyy-MM-dd'T'HH:mm:ss), oldest first. */
    fun getMyTickets(start: String, end: String, offset: Int, limit: Int, callback: (List<MyTicket>?, Error?) -> Unit) {
        if (getAccessToken() == null) {
            mainHandler.post { callback(null, Error("Not logged in")) }
            return
        }
        val trips = history().toMutableList()
        val data = currentCheckInData
        val ticket = currentTicket
        if (data != null && ticket != null) trips.add(MyTicket(1, ticket.validFrom, "", data.stop.name, null, 0.0))
        val list = trips.filter { it.departure >= start && it.departure <= end }
            .sortedBy { it.departure }.drop(offset).take(limit)
        mainHandler.post { callback(list, null) }
    }

    private fun endTrip() {
        currentCheckInData = null
        currentTicket = null
        prefs.edit().remove("checkInData").remove("ticket").apply()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(NOTIFICATION_ID)
    }

    private fun history(): List<MyTicket> =
        gson.fromJson(prefs.getString("trips", null), object : TypeToken<List<MyTicket>>() {}.type) ?: listOf()

    private fun <T> load(key: String, type: Class<T>): T? =
        prefs.getString(key, null)?.let { gson.fromJson(it, type) }

    private fun notifyDelegates(call: (Delegate) -> Unit) {
        mainHandler.post { delegates.forEach(call) }
    }

    private fun showTripNotification(data: CheckInData, ticket: Ticket) {
        val builder = ControllerFactory.serviceNotificationBuilder ?: return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        val notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_LOW))
            android.app.Notification.Builder(context, CHANNEL)
        } else {
            @Suppress("DEPRECATION") android.app.Notification.Builder(context)
        }
        manager.notify(NOTIFICATION_ID, builder.buildUserCheckedInNotification(context, data, ticket, notificationBuilder))
    }

    /** A claim of the access token when it is a JWT, e.g. "name" or "birthdate". */
    private fun claim(name: String): String? = try {
        val body = getAccessToken()!!.split(".")[1]
        val json = JSONObject(String(Base64.decode(body, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
        json.optString(name).ifEmpty { null }
    } catch (e: Exception) {
        null
    }

    /** The ticket data drawn bit by bit into a square of black and white modules, as base64 PNG. */
    private fun qrCode(payload: String): String? = try {
        val bytes = payload.toByteArray()
        val side = Math.ceil(Math.sqrt(bytes.size * 8.0)).toInt()
        val scale = 6
        val bitmap = Bitmap.createBitmap(side * scale, side * scale, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint().apply { color = Color.BLACK }
        for (i in 0 until bytes.size * 8) {
            if ((bytes[i / 8].toInt() shr (7 - i % 8)) and 1 == 1) {
                val x = (i % side) * scale.toFloat()
                val y = (i / side) * scale.toFloat()
                canvas.drawRect(x, y, x + scale, y + scale, paint)
            }
        }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    } catch (e: Exception) {
        null
    }

    private fun now(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date())

    private companion object {
        const val CHANNEL = "cibo_service"
        const val NOTIFICATION_ID = 4711

        /** The stops this stand-in knows: stop, latitude, longitude. */
        val STOPS = listOf(
            Triple(Stop("Hauptbahnhof", "de:05111:90001"), 51.2199, 6.7943),
            Triple(Stop("Marktplatz", "de:05111:90002"), 51.2262, 6.7729),
            Triple(Stop("Rathaus", "de:05111:90003"), 51.2254, 6.7715),
            Triple(Stop("Am Stadtpark", "de:05111:90004"), 51.2301, 6.7868),
            Triple(Stop("Schulzentrum", "de:05111:90005"), 51.2150, 6.7800),
            Triple(Stop("Friedhof Nord", "de:05111:90006"), 51.2402, 6.7901)
        )
    }
}
