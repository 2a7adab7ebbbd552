/*
 * Lets the user type a coupon amount into one EditText that works like a cash-register display,
 * where digits shift in from the right ahead of two fixed decimals after a comma. A text watcher
 * runs roundDigits on each user edit, which reformats the digits and writes them back through
 * setDisplayText, and that method tags the field so the watcher skips the echo. The delete key is
 * intercepted and routed to deleteLastDigit. Submitting parses the amount, then either shows a
 * dialog or opens PurchaseCouponFragment with it.
 */
package de.norlalin.htd.android.lib.coupons

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import de.norlalin.htd.android.lib.BaseFragment
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.dialog.InfoDialogs
import de.norlalin.htd.android.lib.ui.textwatcher.SimpleTextWatcher
import de.norlalin.htd.android.lib.ui.view.branded.BrandedButton

class AddCouponValueFragment : BaseFragment() {

    override fun getScreenName(): String {
        return "AddCouponValueFragment"
    }

    // Drops a leading zero or surplus digit; amounts of four or more digits above 50 are clamped to 50,00
    private fun roundDigits() {
        val digits = readDigits()

        // Parsed before any removal, so the limit check below sees the amount as typed, e.g.
        // 5,0,0,0,1 gives 500.01.
        val value = parseAmount(digits)

        // This is the same list as digits, not a copy, so later digits.size checks see the
        // removals. Typing 1 after 50,00 gives 5,0,0,0,1; the size check drops the 5, leaving
        // 0,0,0,1, and the clamp rewrites that to 5,0,0,0, shown as 50,00.
        val newDigits: ArrayList<Char> = digits

        // Typing 3 after 0,12 gives 0,1,2,3; the leading zero goes and 1,2,3 shows as 1,23.
        if (newDigits[0] == '0' || digits.size > 4)
            newDigits.removeAt(0)

        if (digits.size >= 4 && value > 50) {
            if (digits.size > 4)
                newDigits.removeAt(0)
            newDigits[0] = '5'
            for (i in 1 until newDigits.size) {
                newDigits[i] = '0'
            }
        }

        setDisplayText(formatWithDecimal(newDigits))
    }

    private fun onValueClick(ignored: View) {
        focusInput()
    }

    /**
     * Puts the comma before the last two digits, so it needs at least two; 1,2,3 becomes 1,23.
     */
    private fun formatWithDecimal(digits: ArrayList<Char> ): String {
        val string = ArrayList(digits)
        string.add(digits.size - 2, ',')
        return string.joinToString(separator = "")
    }

    private fun deleteLastDigit() {
        val digits = readDigits()
        digits.removeAt(digits.size - 1)
        // Padding keeps at least three digits, so deleting from 1,23 leaves 1,2 and shows 0,12.
        if (digits.size < 3) digits.add(0, '0')
        setDisplayText(formatWithDecimal(digits))
    }

    private fun parseAmount(digits: ArrayList<Char>): Double {
        // 0,1,2,3 reads as 01.23 and gives 1.23.
        return formatWithDecimal(digits).replace(",", ".").toDouble()
    }

    private fun onSubmitClick(ignored: View) {
        submitValue()
    }

    private fun onDeleteKey(ignored: View, keyCode: Int, event: KeyEvent): Boolean {
        // Both down and up of the delete key are consumed so the EditText never deletes on its
        // own; the digit is removed only on key up, once per press.
        return if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (event.action == KeyEvent.ACTION_UP) {
                deleteLastDigit()
            }
            true
        } else false
    }

    private fun onEditorDone(ignored0: TextView, actionId: Int, ignored2: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitValue()
        }
        // Returning true for every action id keeps all editor actions from default handling.
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_add_coupon_value, container, false)
    }

    private fun submitValue() {
        val amount = parseAmount(readDigits())

        // Amounts below 1,00, including 0,00, are rejected.
        if (amount < 1.0) {
            InfoDialogs.showCouponInvalid(context)
        } else {
            navigateTo(PurchaseCouponFragment.newInstance(amount))
        }
    }

    private fun focusAndSelectEnd() {
        requireView().findViewById<EditText>(R.id.acv_coupon_value).apply {
            requestFocus()
            // The cursor is put at the end so new digits append after the existing ones.
            setSelection(requireView().findViewById<EditText>(R.id.acv_coupon_value).text.length)
        }
    }

    private fun requireInput(): InputMethodManager =
            context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    private fun showKeyboard() {
        requireInput().toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        focusInput()
        showKeyboard()

        requireView().findViewById<EditText>(R.id.acv_coupon_value).setOnClickListener { onValueClick(it) }
        requireView().findViewById<EditText>(R.id.acv_coupon_value).setOnKeyListener { v, keyCode, event -> onDeleteKey(v, keyCode, event) }
        requireView().findViewById<EditText>(R.id.acv_coupon_value).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(text: Editable?) {
                // A tag means the change came from setDisplayText; clearing it lets the next user
                // edit be rounded and stops roundDigits from retriggering itself.
                if (requireView().findViewById<EditText>(R.id.acv_coupon_value).tag == null) {
                    roundDigits()
                } else {
                    requireView().findViewById<EditText>(R.id.acv_coupon_value).tag = null
                }
            }
        })
        requireView().findViewById<EditText>(R.id.acv_coupon_value).setOnEditorActionListener { v, actionId, event -> onEditorDone(v, actionId, event) }
        requireView().findViewById<BrandedButton>(R.id.acv_buy_coupon).setOnClickListener { onSubmitClick(it) }
    }

    /**
     * Strips the comma and returns a fresh mutable list that callers edit in place.
     */
    private fun readDigits() =
            ArrayList(
                    requireView().findViewById<EditText>(R.id.acv_coupon_value)
                            .text.toString()
                            .replace(",", "")
                            .toCharArray()
                            .toList()
            )

    // The tag marks programmatic text changes so the watcher skips rounding them
    private fun setDisplayText(text: CharSequence) {
        requireView().findViewById<EditText>(R.id.acv_coupon_value).tag = text
        requireView().findViewById<EditText>(R.id.acv_coupon_value).setText(text)
        focusInput()
    }

    private fun focusInput() {
        // Posting defers focusing until the current text change or layout has finished.
        requireView().findViewById<EditText>(R.id.acv_coupon_value).post {
            focusAndSelectEnd()
        }
    }
}
