/*
 * Shows one CiBo ticket built from the Ticket and its CheckInData. The view shows the Base64 QR
 * image, the passenger summary, the class, the stop, the validFrom time, the trip id, the holder
 * and an optional date of birth. onViewCreated decides whether device time can be used. When it
 * cannot, it starts an SntpSyncTask whose answer comes back later through setTimeValid. The
 * CountDownTimer is only a one-second ticker: it is started by setTimeValid, or by onResume once
 * autoTimeOk is true, and cancelled in onPause. Each tick recomputes an mm:ss value from the wall
 * clock, capped at countdownMinutes.
 */
package de.norlalin.htd.android.lib.cibo

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import de.norlalin.htd.android.lib.BaseFragment
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.api.ServerUrls
import de.norlalin.htd.android.lib.task.SntpSyncTask
import de.norlalin.htd.android.lib.util.DateUtil
import de.norlalin.htd.android.lib.util.LogHelper
import de.norlalin.htd.android.lib.util.LogoLoader
import de.norlalin.htd.android.lib.util.PhoneNumberUtil
import de.norlalin.htd.android.lib.util.StringUtils
import de.norlalin.htd.android.lib.util.TimerListener
import java.util.Calendar
import net.mentz.cibo.CheckInData

/**
 * Shows a CiBo ticket and a counter of time elapsed since validFrom. The counter only updates when
 * device time is trusted. setTimeValid is the TimerListener callback that reports a later time
 * check.
 */
class TicketFragment(private val ticket: net.mentz.cibo.Ticket,private val checkInData: CheckInData) :
    BaseFragment(),TimerListener {

    private var autoTimeOk = false
    private var countdownMinutes = 2  // upper limit of the count-down in minutes
    /**
     * Holds the current time until onViewCreated replaces it with the ticket's parsed validFrom.
     */
    private var validFrom = Calendar.getInstance()

    override fun getScreenName(): String = "CiBo Ticket"

    private fun populateTicket() {

        ticket.qrCode?.let { showBarcode(it) }
        // The test label is shown on any host that is not the production host.
        requireView().findViewById<TextView>(R.id.test_lbl).visibility =
            if (ServerUrls.isProductionHost()) View.GONE else View.VISIBLE

        requireView().findViewById<TextView>(R.id.text_passengers).text = (checkInData.summarizePassengers(requireContext()))
        requireView().findViewById<TextView>(R.id.text_class).text = if (checkInData.firstClass)  getString(R.string.text_first_class) else getString(R.string.text_second_class)
        requireView().findViewById<TextView>(R.id.text_stop).text = checkInData.stop.name
        val dateTime = DateUtil.parseXmlDateTime(ticket.validFrom)
        requireView().findViewById<TextView>(R.id.text_date).text =  DateUtil.formatDateTimeMinutes(dateTime)

        requireView().findViewById<TextView>(R.id.text_trip_id).text = ticket.tripId

        requireView().findViewById<TextView>(R.id.text_cm).text = ticket.holder
        // The date-of-birth row is made visible only for a valid dob; otherwise it keeps the
        // layout's own visibility.
        if (StringUtils.isValid(ticket.dob)) {
            requireView().findViewById<LinearLayout>(R.id.dob_container).visibility = View.VISIBLE

            val instDOB = DateUtil.parseXmlDateTime(ticket.dob)
            requireView().findViewById<TextView>(R.id.text_dob).text = DateUtil.formatDate(instDOB)
        }
    }

    // Time counts as synchronized only with airplane mode off and network time on
    private fun checkAutoTime(): Boolean {

        // Starts true; airplane mode on, automatic time not equal to 1, or a missing setting turns
        // it false.
        var timeSyncronized = true
        try {
            val isAirplaneModeOn  =  Settings.System.getInt(
                requireContext().contentResolver,
                Settings.Global.AIRPLANE_MODE_ON
            ) == 1

            if (isAirplaneModeOn || Settings.System.getInt(
                    requireContext().contentResolver,
                    Settings.Global.AUTO_TIME
                ) != 1
            ) {
                timeSyncronized = false
            }
        }
        catch (e: Settings.SettingNotFoundException) {
            timeSyncronized = false
        }

        // Returns false at once even though an SNTP check is started; that check reports its
        // result later through setTimeValid.
        if (!timeSyncronized){
            try {
                SntpSyncTask(this).execute()
                LogHelper.info(screenName, "response: $timeSyncronized")
            } catch (e: Exception) {
                LogHelper.errorWithThrowable(screenName, "Unexpected error: ",e)
            }
        }

        return timeSyncronized
    }

    /**
     * The result is stored even when the view is gone; with a view, the timer starts either way,
     * but updateCountDown shows nothing while autoTimeOk is false, and a failed check turns the
     * text red.
     */
    override fun setTimeValid(ok: Boolean) {
        autoTimeOk = ok
        if (view == null) return

        if (!autoTimeOk) {
            requireView().findViewById<TextView>(R.id.tv_count_down).setTextColor(Color.RED)
        }
        countDownTimer.start()
    }

    /**
     * Ticks once a second for three minutes; the shown value comes from the clock, so the timer
     * only bounds how long the text keeps refreshing, and nothing is done on finish.
     */
    private val countDownTimer = object : CountDownTimer((3 * 60 * 1000).toLong(), 1000) {


        override fun onTick(millisUntilFinished: Long) {
            updateCountDown()
        }

        override fun onFinish() {

        }
    }

    private fun updateCountDown() {
        if (!autoTimeOk) {
            return
        }

        // Example with countdownMinutes 2: validFrom 10:00:00 and now 10:01:35 give 95 s, shown as
        // 01:35; at 10:02:01 the 121 s exceed 120, so it shows 02:00 and animates.
        var timeDiffInSec = 0L
        var countDownFinished = false
        try {
            val currentDate = Calendar.getInstance()
            timeDiffInSec = (currentDate.timeInMillis - validFrom.timeInMillis) / 1000
            countDownFinished = timeDiffInSec > (countdownMinutes * 60)
        } catch (e: Exception) {
            countDownFinished = false
        }
        val seconds: Int = timeDiffInSec.toInt()

        val min = seconds / 60
        var sec = seconds - min * 60
        var min2 = min

        if (countDownFinished) {
            min2 = countdownMinutes
            sec = 0
        }
        // Before validFrom the difference is negative: -30 s gives min 0 and sec -30, and -90 s
        // gives min -1, so both are clamped and show 00:00.
        if (sec < 0) {
            sec = 0
        }
        if (min2 < 0) {
            min2 = 0
        }

        requireView().findViewById<TextView>(R.id.tv_count_down).text =
            PhoneNumberUtil.padNumber(min2, 2) + ":" + PhoneNumberUtil.padNumber(sec, 2)

        // Once finished, the animation restarts on every tick while the view and context exist.
        if (countDownFinished) {
            view?.findViewById<TextView>(R.id.tv_count_down)?.let {
                if (context != null) {
                    it.startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.in_animation))
                }
            }
        }
    }


    private fun showBarcode(data: String) {
        // qrCode holds Base64 image bytes; if they do not decode to a bitmap, decodeByteArray
        // yields null and the image is cleared.
        val imageBytes: ByteArray = Base64.decode(data, Base64.DEFAULT)
        val decodedBitmap =
            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        requireView().findViewById<ImageView>(R.id.image_barcode).setImageBitmap(decodedBitmap)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_cibo_ticket, container, false)
    }

    override fun onPause() {
        super.onPause()
        countDownTimer.cancel()

    }

    override fun onResume() {
        super.onResume()
        // Resuming restarts the full three-minute ticker; the value shown is still taken from the
        // clock and not from the timer.
        if (autoTimeOk) {
            countDownTimer.start()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        populateTicket()

        LogoLoader(context,  requireView().findViewById<ImageView>(R.id.region_Logo)).loadLogoAsync()

        // autoTimeOk is written only here and in setTimeValid.
        autoTimeOk = checkAutoTime()
        requireView().findViewById<TextView>(R.id.tv_count_down).visibility =  View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_count_down).text =  "00:00"
        validFrom =  DateUtil.parseXmlDateTime(ticket.validFrom)
        if (!autoTimeOk) {
            requireView().findViewById<TextView>(R.id.tv_count_down).setTextColor(Color.RED)
        }

        requireView().findViewById<ImageView>(R.id.etarif_logo).setImageResource(ciboLogoRes)

    }
}
