/*
 * Builds one form row for a Group and picks its widget by the group's type name: a spinner for
 * Selection and Number groups, a text field for String groups, and only a title for Label groups.
 * Spinner choices come from the items list, which gets an empty placeholder at position 0 that is
 * never reported. Other choices reach the listener through onItemSelected, and typed text reaches
 * it through submitInputText. The selectionEnabled flag lets a programmatic repopulation swallow
 * the next selection callback. Callers narrow or restore the choices through filterByIndexes,
 * resetView and the select methods.
 */
package de.norlalin.htd.android.lib.sachsen.ui

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.sachsen.model.Group
import de.norlalin.htd.android.lib.sachsen.model.GroupType
import de.norlalin.htd.android.lib.sachsen.model.Item

class GroupView(context: Context, val group: Group, val userSelectionListener: GroupItemListener) : LinearLayout(context) {
    /**
     * A new adapter replaces this one on each populateSpinner call, and it is only set for
     * spinner-based groups.
     */
    private lateinit var spinnerAdapter: GroupSpinnerAdapter
    /**
     * Holds the full choice list for spinner groups. populateSpinner(items) inserts the
     * placeholder into this same list, so after setup items[0] is the placeholder. Filtering
     * builds new lists and leaves this one whole.
     */
    private var items: ArrayList<Item> = ArrayList()

    // false while the spinner selection is changed programmatically, so the listener is not notified
    private var selectionEnabled = true

    init {
        inflate(context, R.layout.view_group, this)
        findViewById<Spinner>(R.id.group_selection).visibility = GONE
        findViewById<TextView>(R.id.group_title).text = group.name
        // Group types are compared by enum name string, so a groupType that matches none of the
        // four names gets a titled row with no input shown.
        if (group.groupType == GroupType.Selection.name) {
            items = ArrayList()
            group.items.forEach {
                // Blanks the name on the group's own Item objects rather than on copies, so the
                // Group model also sees the empty names.
                if (it.name == "INVISIBLE") {
                    it.name = ""
                }
                items.add(it)
            }
            setupSpinner()
        } else if (group.groupType == GroupType.String.name) {
            if (::spinnerAdapter.isInitialized && spinnerAdapter.count == 0) {
                visibility = GONE
            }
            findViewById<EditText>(R.id.group_input).visibility = VISIBLE
            findViewById<EditText>(R.id.group_input).inputType = InputType.TYPE_CLASS_TEXT
            // Focus loss submits only non-empty text, while the editor action below submits even
            // empty text.
            findViewById<EditText>(R.id.group_input).onFocusChangeListener = OnFocusChangeListener { _, hasFocus -> if (!hasFocus) if (findViewById<EditText>(R.id.group_input).text.isNotEmpty()) submitInputText() }
            // Returning false lets the IME action's default handling, such as moving focus, still
            // happen.
            findViewById<EditText>(R.id.group_input).setOnEditorActionListener { _, actionId, _ -> if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) submitInputText(); false }
        } else if (group.groupType == GroupType.Number.name) {
            items = ArrayList()
            group.inputItems.forEach {
                val min = it.minInteger
                val max = it.maxInteger
                if (min != null && max != null) {
                    // Each range becomes one label: min 2 and max 5 give "2-5", and min 3 and max
                    // 3 give "3". Entries missing either bound are dropped.
                    items.add(Item(it.index, if (min == max) min.toString() else "$min-$max", ""))
                }
            }
            setupSpinner()
        } else if (group.groupType == GroupType.Label.name) {
            findViewById<View>(R.id.group_divider).visibility = GONE
        }
    }

    /**
     * Shows the row again and restores the full choice list. populateSpinner clears
     * selectionEnabled, so the move back to the placeholder at position 0 is not reported.
     */
    fun resetView() {
        visibility = VISIBLE
        if (group.groupType == GroupType.Selection.name || group.groupType == GroupType.Number.name) {
            findViewById<Spinner>(R.id.group_selection).isEnabled = true
            populateSpinner(items)
            findViewById<Spinner>(R.id.group_selection).setSelection(0)
        } else if (group.groupType == GroupType.String.name) {
            findViewById<EditText>(R.id.group_input).setText(null)
            findViewById<EditText>(R.id.group_input).clearFocus()
        }
    }

    /**
     * Each pair is an inclusive index range. Spinner groups whose spinner has no selected item are
     * left unchanged.
     */
    fun filterByIndexes(indexes: List<Pair<Int, Int>>) {
        if (group.groupType == GroupType.Selection.name || group.groupType == GroupType.Number.name) {
            val selectedItem = findViewById<Spinner>(R.id.group_selection).selectedItem
            if (selectedItem != null) {
                selectedItem as Item
                val uniqueIndexes = indexes.toSet()
                // With one distinct range, every choice is kept instead of being filtered, and
                // duplicate pairs count once.
                if (uniqueIndexes.size == 1) {
                    val first = uniqueIndexes.first()
                    val currentItems = items
                    populateSpinner(currentItems)
                    // If the placeholder is selected and the list holds only one real choice, that
                    // choice is picked and reported, because selectionEnabled is set before the
                    // call.
                    if (selectedItem.index == 0 && currentItems.size == 2) {
                        selectionEnabled = true
                        findViewById<Spinner>(R.id.group_selection).setSelection(1)
                    } else {
                        if (selectedItem.index != 0) {
                            // Keeps the earlier real choice selected after repopulation, or falls
                            // back to the placeholder if that choice is gone.
                            val indexOf = currentItems.indexOf(selectedItem)
                            selectionEnabled = true
                            findViewById<Spinner>(R.id.group_selection).setSelection(if (indexOf > 0) indexOf else 0)
                        }
                    }
                } else {
                    visibility = VISIBLE
                    val filteredItems = ArrayList<Item>()
                    // For example, ranges (1,3) and (5,5) keep the items with index 1, 2, 3 and 5.
                    // If no range covers index 0, populateSpinner adds the placeholder back.
                    items.forEach { item ->
                        if (indexes.any { item.index >= it.first && item.index <= it.second }) {
                            filteredItems.add(item)
                        }
                    }
                    populateSpinner(filteredItems)
                }
            }
        } else if (group.groupType == GroupType.Label.name) {
            val uniqueIndexes = indexes.toSet()
            // A Label row shows only when some range starts at 0.
            visibility = if (uniqueIndexes.any { it.first == 0 }) VISIBLE else GONE
        }
    }

    /**
     * For Selection and Label groups, a non-negative index selects the item whose Item.index
     * matches, not the spinner position, and reports it. A negative index hides the row. Other
     * types are only hidden, and only by a negative index.
     */
    fun selectItemByIndex(index: Int) {
        if (group.groupType == GroupType.Selection.name || group.groupType == GroupType.Label.name) {
            if (index >= 0) {
                val pos = items.indexOfFirst { it.index == index }
                selectionEnabled = true
                findViewById<Spinner>(R.id.group_selection).setSelection(pos)
                visibility = VISIBLE
            } else {
                visibility = GONE
            }
        } else {
            if (index < 0) {
                visibility = GONE
            }
        }
    }

    /**
     * Behaves exactly as selectItemByIndex.
     */
    fun selectItemForIndex(index: Int) {
        if (group.groupType == GroupType.Selection.name || group.groupType == GroupType.Label.name) {
            if (index >= 0) {
                val pos = items.indexOfFirst { it.index == index }
                selectionEnabled = true
                findViewById<Spinner>(R.id.group_selection).setSelection(pos)
                visibility = VISIBLE
            } else {
                visibility = GONE
            }
        } else {
            if (index < 0) {
                visibility = GONE
            }
        }
    }

    /**
     * Throws if the spinner has no selected item, because the null result cannot be cast to Item.
     */
    fun getSelectedItem(): Item {
        return findViewById<Spinner>(R.id.group_selection).selectedItem as Item
    }

    private fun submitInputText() {
        val input = findViewById<EditText>(R.id.group_input).text.toString()
        // Typed text is sent as a new Item with index 1 and the text as its third argument, not as
        // one of the group's items.
        userSelectionListener.onGroupItemSelected(group, Item(1, "", input))
    }

    /**
     * Does not call super, so only the spinner changes, while the row itself and the text field
     * keep their enabled state.
     */
    override fun setEnabled(enabled: Boolean) {
        findViewById<Spinner>(R.id.group_selection).isEnabled = enabled
    }

    private fun setupSpinner() {
        populateSpinner(items)
        findViewById<Spinner>(R.id.group_selection).visibility = VISIBLE
        findViewById<Spinner>(R.id.group_selection).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // A false flag marks a programmatic change. The callback is skipped once and the
                // flag is turned back on, so later user picks are reported.
                if (selectionEnabled) {
                    // Position 0 is the placeholder and is never reported.
                    if (pos != 0) {
                        try {
                            userSelectionListener.onGroupItemSelected(group, parent?.adapter?.getItem(pos) as Item)
                        } catch (iobe: IndexOutOfBoundsException) {
                        }
                    }
                } else {
                    selectionEnabled = true
                }
            }
        }
    }

    /**
     * Mutates the given list by inserting the placeholder first, unless an equal item is already
     * there. It then swaps in a new adapter and keeps the current selection if that item is still
     * in the list, otherwise position 0.
     */
    private fun populateSpinner(list: MutableList<Item>) {
        // empty placeholder entry at position 0
        val emptyItem = Item(0, "", "")
        if (!list.contains(emptyItem)) {
            list.add(0, emptyItem)
        }
        spinnerAdapter = GroupSpinnerAdapter(context, R.layout.spinner_item, list)
        spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_item)
        val currentSelection = findViewById<Spinner>(R.id.group_selection).selectedItem
        val selectItemPos = if (currentSelection != null && list.contains(currentSelection)) {
            list.indexOf(currentSelection)
        } else 0
        findViewById<Spinner>(R.id.group_selection).adapter = spinnerAdapter
        // Cleared before setSelection, so the selection callback this triggers is not passed to
        // the listener.
        selectionEnabled = false
        findViewById<Spinner>(R.id.group_selection).setSelection(selectItemPos)
    }

    /**
     * Shows each Item's name rather than ArrayAdapter's default toString text.
     */
    class GroupSpinnerAdapter(context: Context, resource: Int, private val items: List<Item>) : ArrayAdapter<Item>(context, resource, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses convertView when one is given. An out-of-range position leaves the view's old
            // text in place.
            val view = convertView ?: View.inflate(context, R.layout.spinner_item, null)
            try {
                view.findViewById<TextView>(android.R.id.text1).text = items[position].name
            } catch (iobe: IndexOutOfBoundsException) {
            }
            return view
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            // the placeholder entry is hidden in the drop-down list
            val view = if (position == 0) {
                val tv = TextView(context)
                tv.maxHeight = 0
                tv.visibility = View.GONE
                tv
            } else {
                // Passes null instead of convertView so the hidden placeholder TextView, which has
                // no text1 child, is never reused here.
                super.getDropDownView(position, null, parent)
            }
            if (position != 0) {
                view.findViewById<TextView>(android.R.id.text1).text = items[position].name
            }
            parent.isVerticalScrollBarEnabled = false
            return view
        }
    }
}
