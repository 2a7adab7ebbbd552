/*
 * Shows one editable row per entry of a sorted map from passenger number to required information,
 * and turns the rows into validated passenger records. Binding a row maps its position to a map
 * key, sets the title, visibility and listeners, prefills the main traveler (number 1) from
 * personal data, and registers the holder in views. validateAll and collectPassengers only see
 * holders registered there, so they depend on rows having been bound first. Text watchers clear
 * the field errors that validate sets, and the birthday text is set by the date picker or the
 * prefill.
 */
package de.norlalin.htd.android.lib.sachsen.ui

import android.content.Context
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.dialog.DateDialogs
import de.norlalin.htd.android.lib.sachsen.model.RequiredInfo
import de.norlalin.htd.android.lib.util.DateUtil
import de.norlalin.htd.android.lib.util.PersonalData
import java.util.Calendar
import java.util.SortedMap

class PassengerDataAdapter(
    val context: Context,
    val passengerRequiresMap: SortedMap<Int, RequiredInfo>,
    val mainPassenger: PersonalData
) : RecyclerView.Adapter<PassengerDataAdapter.PassengerViewHolder>() {
    /**
     * Holders currently bound, at most one per passenger number. onBindViewHolder keeps this
     * registry up to date, and the validate and collect methods iterate it instead of the data
     * map.
     */
    val views = ArrayList<PassengerViewHolder>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PassengerViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.view_passenger_data, parent, false)
        return PassengerViewHolder(view)
    }

    /**
     * Returns true only if every registered holder passes validate. For example, results true,
     * false, true give false, yet the third row still shows its errors.
     */
    fun validateAll(): Boolean {
        var valid = true
        // every holder is validated so that all errors are shown at once
        views.forEach {
            val tmp = it.validate()
            if (valid) {
                valid = tmp
            }
        }
        return valid
    }

    override fun getItemCount(): Int = passengerRequiresMap.size

    override fun onBindViewHolder(holder: PassengerViewHolder, position: Int) {
        holder.apply {
            // Keys are sorted, so the position indexes them in ascending order: keys 1, 3, 4 and
            // position 1 give passenger 3.
            val passengerNumber = passengerRequiresMap.keys.toIntArray()[position]
            val isMain = passengerNumber == 1
            titleView.text = if (isMain) {
                context.getString(R.string.lbl_mail_traveler)
            } else {
                "${context.getString(R.string.lbl_passenger)} $passengerNumber"
            }
            firstNameField.addTextChangedListener(NameErrorClearer(holder = this))
            lastNameField.addTextChangedListener(LastNameErrorClearer(holder = this))
            birthdayField.addTextChangedListener(BirthdayErrorClearer(holder = this))
            // Both gaining focus and a click open the date picker, so a field that already holds
            // focus still reacts to a tap.
            birthdayField.setOnFocusChangeListener { v, focused -> if (focused) showDatePicker(v as EditText) }
            birthdayField.setOnClickListener { showDatePicker(birthdayField) }
            if (isMain) {
                // known data of the main traveler is prefilled and locked
                val mainRequired = passengerRequiresMap[1]
                if (mainPassenger.firstName?.isNotEmpty() == true) {
                    firstNameField.setText("${mainPassenger.firstName}")
                    firstNameField.inputType = InputType.TYPE_NULL
                    firstNameField.isFocusable = false
                }
                if (mainPassenger.lastName?.isNotEmpty() == true) {
                    lastNameField.setText("${mainPassenger.lastName}")
                    lastNameField.inputType = InputType.TYPE_NULL
                    lastNameField.isFocusable = false
                }
                // The birth date is always copied from the personal data, even when the birthday
                // row is then hidden.
                val calendar = Calendar.getInstance().apply { time = mainPassenger.birthDate }
                birthdayField.setText(DateUtil.formatDate(calendar))
                birthdayField.isFocusable = false
                birthdayLayout.visibility = if (mainRequired!!.birthDate) View.VISIBLE else View.GONE
            } else {
                // For other passengers, the name and birthday rows are shown only when required,
                // and the title is hidden if neither is needed.
                val required = passengerRequiresMap[passengerNumber]
                required?.also { req ->
                    birthdayLayout.visibility = if (req.birthDate) View.VISIBLE else View.GONE
                    nameContainer.visibility = if (req.name) View.VISIBLE else View.GONE
                    titleView.visibility = if (req.name || req.birthDate) View.VISIBLE else View.GONE
                }

            }
            // TYPE_NULL keeps the soft keyboard from editing the birthday, so its text comes only
            // from the picker or the prefill.
            birthdayField.inputType = InputType.TYPE_NULL
            passengerIndex = passengerNumber
            // Drop this holder and any holder still registered for the same passenger, then re-add
            // it. This way a recycled holder never counts twice, and each passenger number maps to
            // the latest bound row.
            views.remove(this)
            views.removeAll { it.passengerIndex == passengerNumber }
            views.add(this)
        }
    }

    /**
     * The picker always starts at the current time, not at the date already in the field, and the
     * chosen date is formatted back into the field.
     */
    fun showDatePicker(birthdayField: EditText) {
        val calendar = Calendar.getInstance()
        DateDialogs.showDateDialogWithValue(birthdayField.context, 0, calendar.timeInMillis)
        { birthdayField.setText(DateUtil.formatDate(it)) }
    }

    /**
     * Builds passengers from the registered holders in their registration order. Fields of hidden
     * rows read as empty strings.
     */
    fun collectPassengers(): ArrayList<Passenger> {
        val collected = ArrayList<Passenger>()
        views.forEach {
            val firstName = if (it.nameContainer.visibility == View.VISIBLE) it.firstNameField.text.toString() else ""
            val lastName = if (it.nameContainer.visibility == View.VISIBLE) it.lastNameField.text.toString() else ""
            val birthday = if (it.birthdayLayout.visibility == View.VISIBLE) it.birthdayField.text.toString() else ""
            // A row is kept only if its first name or its birthday is non-empty; a last name alone
            // is not enough. The index passed is zero-based, so passenger 1 becomes 0.
            if (firstName.isNotEmpty() || birthday.isNotEmpty()) {
                collected.add(Passenger(it.passengerIndex - 1, firstName, lastName, birthday))
            }
        }
        return collected
    }

    /**
     * Row views for one passenger. passengerIndex holds the passenger number assigned at bind time
     * and is 0 before binding.
     */
    class PassengerViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var passengerIndex = 0
        val titleView = itemView.findViewById<TextView>(R.id.passenger_title)
        val firstNameField: TextInputEditText = itemView.findViewById(R.id.passenger_name)
        val firstNameLayout = itemView.findViewById<TextInputLayout>(R.id.name_view)
        val nameContainer = itemView.findViewById<View>(R.id.name_container)
        val lastNameField: TextInputEditText = itemView.findViewById(R.id.passenger_lastname)
        val lastNameLayout = itemView.findViewById<TextInputLayout>(R.id.lastname_view)
        val birthdayField: TextInputEditText = itemView.findViewById(R.id.passenger_birthday)
        val birthdayLayout = itemView.findViewById<TextInputLayout>(R.id.birthday_view)

        /**
         * Sets an error on each visible field that fails and returns false if any fails. Name
         * checks run only when the name container is visible.
         */
        fun validate(): Boolean {
            var valid = true
            val errorEmpty = view.context.getString(R.string.err_feld_leer)
            val errorInvalidChars = view.context.getString(R.string.err_field_contains_not_allowed)
            if (nameContainer.visibility == View.VISIBLE) {
            if (firstNameField.text.isNullOrEmpty()) {
                firstNameLayout.error = errorEmpty
                valid = false
            }
            // An empty text has no invalid characters, so this never overwrites the empty-field
            // message. A non-empty text with a disallowed character gets the invalid-characters
            // message.
            if (containsInvalidChars(firstNameField.text.toString())) {
                firstNameLayout.error = errorInvalidChars
                valid = false
            }
            if (lastNameField.text.isNullOrEmpty()) {
                lastNameLayout.error = errorEmpty
                valid = false
            }
            if (containsInvalidChars(lastNameField.text.toString())) {
                lastNameLayout.error = errorInvalidChars
                valid = false
            }
            }
            if (birthdayLayout.visibility == View.VISIBLE) {
                // An empty visible birthday ends validation with false at once, after any name
                // errors above have already been set.
                if (birthdayField.text.isNullOrEmpty()) {
                    birthdayLayout.error = errorEmpty
                    return false
                }
            }
            return valid
        }

        /**
         * Returns true as soon as one character lies outside a to z in either case, digits, space,
         * hyphen, dot and ä, ö, ü, ß. For example, Anna-Lena passes, while O'Brien fails on the
         * apostrophe. Without Unicode case folding the flag covers only ASCII, so uppercase Ä, Ö
         * and Ü count as not allowed.
         */
        fun containsInvalidChars(string: String): Boolean {
            val p: java.util.regex.Pattern = java.util.regex.Pattern.compile(
                "[^a-z0-9 \\-" + "äöüß.]", // any character outside the allowed ones.
                java.util.regex.Pattern.CASE_INSENSITIVE //not case sensitive here.
            )
            val m: java.util.regex.Matcher = p.matcher(string)
            return m.find()
        }
    }
}
