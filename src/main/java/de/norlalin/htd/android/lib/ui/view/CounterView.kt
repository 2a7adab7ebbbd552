/*
 * This compound view shows an integer between a minimum and a maximum, with buttons that step it
 * by one. The displayed text is the only copy of the current value: onClick and counterValue parse
 * it back from there. Every change made through onClick or setValue is also pushed into a lazily
 * created MutableLiveData, and click changes also go to an optional listener. The bounds, button
 * size, text size, initial value and whether the buttons hide at the bounds come from XML
 * attributes read in init, which every constructor calls.
 */
package de.norlalin.htd.android.lib.ui.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import de.norlalin.htd.android.lib.R

/**
 * Standart view component with counter field and increment/decrement buttons.
 */
class CounterView : LinearLayout, View.OnClickListener {

    private lateinit var itemCounterValue: TextView
    private lateinit var incButton: ImageView
    private lateinit var decButton: ImageView

    private var listener: OnCounterChangeListener? = null
    private var minValue: Int = 0

    /**
     * 10 applies only when no attributes are given; when attributes exist but the max attribute is
     * absent, init sets maxValue to 0.
     */
    private var maxValue: Int = 10
    /**
     * When true, each button turns invisible while the value sits at its own bound.
     */
    private var hideButtons: Boolean = false

    private val counterLiveData: Lazy<MutableLiveData<Int>> = lazy(CounterLiveDataFactory)

    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs, defStyle)
    }

    /**
     * Here we init the counter with all settings.
     * @param context provided context
     * @param attrs provided attributes
     * @param defStyle provided style
     */
    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        // The layout is inflated into this LinearLayout itself, so the findViewById calls below
        // find the counter's own children.
        View.inflate(context, R.layout.item_counter, this)

        itemCounterValue = findViewById(R.id.item_counter_value)
        incButton = findViewById(R.id.inc_button)
        decButton = findViewById(R.id.dec_button)
        incButton.setOnClickListener(this)
        decButton.setOnClickListener(this)

        // Load attributes
        if (attrs != null) {
            val a = context.obtainStyledAttributes(
                attrs, R.styleable.CounterView, 0, 0
            )

            // Dimensions come back in pixels. The size is truncated to Int and used for both the
            // width and the height of each button, so 50.7 becomes 50.
            val size = a.getDimension(R.styleable.CounterView_conter_btn_size, 50F)
            minValue = a.getInt(R.styleable.CounterView_conter_min_value, 0)
            maxValue = a.getInt(R.styleable.CounterView_conter_max_value, 0)
            hideButtons = a.getBoolean(R.styleable.CounterView_conter_hide_buttons, false)
            val initValue = a.getInt(R.styleable.CounterView_conter_initial_value, 0)
            itemCounterValue.text = initValue.toString()

            incButton.layoutParams.height = size.toInt()
            incButton.layoutParams.width = size.toInt()
            decButton.layoutParams.height = size.toInt()
            decButton.layoutParams.width = size.toInt()

            val textSize = a.getDimension(R.styleable.CounterView_conter_text_size, 50F)
            itemCounterValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            a.recycle()

            // special case min == max -> buttons are useless
            if (minValue == maxValue) {
                incButton.visibility = View.INVISIBLE
                decButton.visibility = View.INVISIBLE
            } else {
                incButton.visibility = View.VISIBLE
                decButton.visibility = View.VISIBLE
            }
        }
    }

    private fun updateButtonVisibility(value: Int) {
        // Each button is hidden at its own bound and shown otherwise. Going from 2 to 3 with
        // min 0 and max 3 hides inc and shows dec.
        if (hideButtons) {
            incButton.visibility = if (value == maxValue) View.INVISIBLE else View.VISIBLE
            decButton.visibility = if (value == minValue) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * Every call returns the same instance, which is created on first access.
     */
    fun getCounterVal(): MutableLiveData<Int> {
        return this.counterLiveData.value
    }

    /**
     * Get counter value.
     * @return counter value
     */
    val counterValue: Int
        get() = this.itemCounterValue.text.toString().toInt()

    override fun onClick(v: View) {
        // The value is read back from the text, so the text must hold an integer or toInt throws
        // NumberFormatException.
        var value: Int = this.itemCounterValue.text.toString().toInt()
        when (v.id) {
            // A click at the bound changes nothing and notifies no one: with max 3 and value 3,
            // the value stays 3 and neither the LiveData nor the listener is updated.
            R.id.inc_button -> if (value < maxValue) {
                value++
                this.itemCounterValue.text = value.toString()
                this.getCounterVal().value = value
                listener?.onValueIncremented(this.itemCounterValue.text.toString())
            }
            R.id.dec_button -> if (value > minValue) {
                value--
                this.itemCounterValue.text = value.toString()
                this.getCounterVal().value = value
                listener?.onValueDecremented(this.itemCounterValue.text.toString())
            }
        }

        // This runs after every click, including clicks at a bound that left the value unchanged.
        this.updateButtonVisibility(value)
    }

    fun setMaxValue(maxValue: Int) {
        this.maxValue = maxValue
    }

    fun setMinValue(minValue: Int) {
        this.minValue = minValue
        updateButtonVisibility(minValue)
    }

    /**
     *
     * Sets the counter value.
     *
     * @param value counter value
     * @return current instance with updated counter value
     */
    fun setValue(value: Int): CounterView {
        // The value is not clamped to the bounds: setValue(20) with max 10 shows 20, and later inc
        // clicks do nothing because 20 < 10 is false.
        itemCounterValue.text = value.toString()
        this.getCounterVal().value = value
        this.updateButtonVisibility(value)
        return this
    }

    /**
     * Listener for the components states change.
     */
    interface OnCounterChangeListener {
        /**
         * The counter value has been incremented.
         */
        fun onValueIncremented(value: String?)

        /**
         * The counter value has been decremented.
         */
        fun onValueDecremented(value: String?)
    }

    /**
     * This supplies the initializer for lazy(). Each invocation would build a new empty LiveData,
     * but lazy calls it only once.
     */
    private object CounterLiveDataFactory : () -> MutableLiveData<Int> {
        override operator fun invoke() = MutableLiveData<Int>()
    }
}
