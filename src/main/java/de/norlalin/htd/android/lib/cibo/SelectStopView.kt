/*
 * Wraps a bottom-sheet list of stops in an inflated custom view. onInflated builds the adapter and
 * sheet behavior, so every other method depends on inflation having happened first. Each stop
 * selection is forwarded to a persistent listener and to an optional additional listener. expand
 * can install that additional listener, and StopSheetCallback clears it again when the sheet is
 * dismissed. Open and close events reach an ActionCallback only after setViewOpenCloseListener has
 * been called.
 */
package de.norlalin.htd.android.lib.cibo

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout
import net.mentz.cibo.Stop

class SelectStopView : InflatedFrameLayout {

    /**
     * Both lateinit fields are assigned in onInflated; calling expand, hide, isExpanded,
     * setStopsList or setViewOpenCloseListener earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var stopsAdapter: StopListAdapter
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<View>

    var stopClickListener: StopListAdapter.StopClickListener? = null
    /**
     * Scoped to one opening of the sheet: set by expand and reset to null by StopSheetCallback
     * when the sheet is dismissed.
     */
    var additionalStopClickListener: StopListAdapter.StopClickListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun getLayoutId(): Int = R.layout.view_select_stop

    override fun onInflated(view: View, attrs: AttributeSet?) {
        // Starts with an empty list; a selection goes to stopClickListener first, then to the
        // additional listener, skipping whichever is null.
        stopsAdapter = StopListAdapter(listOf(), object : StopListAdapter.StopClickListener {
            override fun onStopSelected(stop: Stop) {
                stopClickListener?.onStopSelected(stop)
                additionalStopClickListener?.onStopSelected(stop)
            }
        })
        findViewById<RecyclerView>(R.id.list_stops).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.list_stops).addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        findViewById<RecyclerView>(R.id.list_stops).adapter = stopsAdapter
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.list_container))
    }

    fun setHeaderText(headerText: String) {
        findViewById<TextView>(R.id.header_text_view).text = headerText
    }

    fun expand(additionalListener: StopListAdapter.StopClickListener? = null) {
        // Visibility reflects the stops present at the moment of expanding; a later setStopsList
        // does not toggle the header or empty text.
        if (stopsAdapter.stops.isEmpty()) {
            findViewById<TextView>(R.id.header_text_view).visibility = View.GONE
            findViewById<TextView>(R.id.no_stops_view).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.header_text_view).visibility = View.VISIBLE
            findViewById<TextView>(R.id.no_stops_view).visibility = View.GONE
        }
        // Passing null keeps any previously installed additional listener instead of clearing it.
        if (additionalListener != null) {
            additionalStopClickListener = additionalListener
        }
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    fun hide() {
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    fun isExpanded(): Boolean {
        return bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED
    }

    fun setStopsList(list: List<Stop>) {
        stopsAdapter.stops = list
    }

    /**
     * onDismiss can fire from both onSlide at offset 0 (the collapsed position) and from the
     * hidden state, so a listener may see it more than once per close.
     */
    class StopSheetCallback(private val listener: ActionCallback, private val view: SelectStopView) : BottomSheetBehavior.BottomSheetCallback() {
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            if (slideOffset == 0f) {
                view.additionalStopClickListener = null
                listener.onDismiss()
            }
        }

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            when (newState) {
                BottomSheetBehavior.STATE_EXPANDED -> {
                    listener.onConfirm()
                }
                BottomSheetBehavior.STATE_HIDDEN -> {
                    view.additionalStopClickListener = null
                    listener.onDismiss()
                }
            }
        }
    }

    fun setViewOpenCloseListener(listener: ActionCallback) {
        // Every call registers another callback without removing earlier ones, so repeated calls
        // produce repeated notifications.
        bottomSheetBehavior.addBottomSheetCallback(StopSheetCallback(listener, this))
    }
}
