/*
 * Dialog that lists the selected tickets' names and one input row per passenger, then reports the
 * entered details as JSON. onCreate places a PassengerDataAdapter, built over the passenger map
 * and the stored personal data, into the list. The next button runs validation first. Only if
 * every row passes does it hide the keyboard, collect the passengers, wrap them under a passengers
 * key and hand the object to the listener before dismissing. The close button dismisses without
 * calling the listener.
 */
package de.norlalin.htd.android.lib.sachsen.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.sachsen.model.RequiredInfo
import de.norlalin.htd.android.lib.sachsen.model.Ticket
import de.norlalin.htd.android.lib.ui.view.branded.BrandedButton
import de.norlalin.htd.android.lib.util.ProcessDataHandler
import java.util.SortedMap

class PassengerDetailsDialog(
    context: Context,
    val tickets: List<Ticket>,
    val passengerRequiresMap: SortedMap<Int, RequiredInfo>,
    val passengerDetailsCompleteListener: PassengerDetailsCompleteListener
) : Dialog(context, R.style.Theme_AppCompat_Light_Dialog_Alert) {

    /**
     * Duplicate display texts collapse in the set, and the rest are joined with " / ". For
     * example, tickets A, A, B give A / B, in the set's iteration order, which need not follow the
     * ticket list.
     */
    fun buildTicketNames(): String {
        val ticketNames = HashSet<String>()
        tickets.forEach { ticketNames.add(it.displayText) }
        var title = ""
        ticketNames.toList().forEachIndexed { index, text ->
            title += text
            title += if (ticketNames.size > 1) {
                if (index != ticketNames.size - 1) " / " else ""
            } else ""
        }
        return title
    }

    /**
     * Hides the soft keyboard for whichever view in this dialog currently has focus.
     */
    fun hideKeyboard() {
        val inputMethodManager: InputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager
            .hideSoftInputFromWindow(currentFocus?.windowToken, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_passengers_details)
        findViewById<TextView>(R.id.dialog_ticket_names)
            .text = buildTicketNames()
        val list = findViewById<RecyclerView>(R.id.passenger_data_list)
        list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val userData = ProcessDataHandler.getPersonalData()
        val requiredInfoPrimary = RequiredInfo(false, false)
        val requiredInfoSecondary = RequiredInfo(false, false)
        tickets.forEach { ticket ->
            val primary = ticket.requiredInformationMainTraveler
            if (primary != null) {
                if (primary.name) requiredInfoPrimary.name = true
                if (primary.birthDate) requiredInfoPrimary.birthDate = true
            }
            val secondary = ticket.requiredInformationAdditionalTravelers
            if (secondary != null) {
                if (secondary.name) requiredInfoSecondary.name = true
                if (secondary.birthDate) requiredInfoSecondary.birthDate = true
            }
        }
        val passengerDataAdapter = PassengerDataAdapter(context, passengerRequiresMap, userData)
        findViewById<RecyclerView>(R.id.passenger_data_list).adapter = passengerDataAdapter
        val nextButton = R.id.nextBtn
        findViewById<BrandedButton>(nextButton).setBrandedBackgroundTint(context.resources.getColor(R.color.hintGreen))
        findViewById<BrandedButton>(nextButton).setOnClickListener {
            // On failure, the errors stay visible on the invalid rows and the dialog remains open.
            if (passengerDataAdapter.validateAll()) {
                hideKeyboard()
                val personData = passengerDataAdapter.collectPassengers()
                val gson = GsonBuilder().create()
                // The listener receives an object of the form passengers: [ ... ], with one
                // element per collected passenger.
                val wrapper = JsonObject().apply {
                    add("passengers", gson.toJsonTree(personData))
                }
                // The listener runs before dismiss, while the dialog is still showing.
                passengerDetailsCompleteListener.onPassengerDetailsComplete(wrapper)
                dismiss()
            }
        }
        findViewById<AppCompatImageButton>(R.id.btn_close).setOnClickListener { dismiss() }
    }
}
