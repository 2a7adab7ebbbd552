/*
 * Renders one selection section as a collapsible list of group views and keeps the item chosen in
 * each group consistent with the section's valid-combination rows. Each row holds lower and upper
 * item indices as adjacent pairs. Choosing an item filters these rows, narrows the ranges offered
 * by later groups, and then preselects minimum indices from the rows that remain. The chosen items
 * live in a map keyed by group id that the view callbacks, the default and minimum passes and
 * getUserSelections all read and rewrite. Construction builds the views, applies defaults, hides
 * an empty section and toggles the collapse state once.
 */
package de.norlalin.htd.android.lib.sachsen.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.sachsen.model.Group
import de.norlalin.htd.android.lib.sachsen.model.GroupType
import de.norlalin.htd.android.lib.sachsen.model.Item
import de.norlalin.htd.android.lib.sachsen.model.Selection
import de.norlalin.htd.android.lib.util.LogHelper

/**
 * Built only in code from the selection, its groups and the traveller count, so the usual XML view
 * constructors are absent.
 */
@SuppressLint("ViewConstructor")
class SelectionView(
    context: Context, private val selection: Selection, val groups: List<Group>,
    private val travelerCount: Int
) : LinearLayout(context), GroupItemListener {

    /**
     * Current choice per group id; only groups with a recorded item are exported by
     * getUserSelections.
     */
    private var selectedItems = HashMap<Int, Item>()
    /**
     * Group views keyed by group id, holding only groups flagged for user selection.
     */
    private var groupViews = HashMap<Int, GroupView>()
    /**
     * Group ids in the order of selection.groups with duplicates dropped, since toSet keeps
     * insertion order; elementAt(i) maps positions in the default and minimum lists to groups
     * through this order.
     */
    private var groupIds: Set<Int>
    private val TAG = "TAG"

    init {
        inflate(getContext(), R.layout.view_section, this)
        val groupMap = groups.associateBy { it.groupId }
        this.groupIds = selection.groups.toSet()

        for (id in groupIds) {
            val group: Group? = groupMap[id]
            // A group gets a view only when its id is found among the supplied groups and it is
            // flagged for user selection; other ids stay in groupIds but have no view.
            if (group?.forUserSelection == true && groupIds.contains(group.groupId)) {
                val groupView = GroupView(context, group, this)
                this.groupViews[group.groupId] = groupView
                findViewById<LinearLayout>(R.id.container).addView(groupView)
            }
        }

        LogHelper.verbose(getTAG(), "sel ${selection.validSelections}")

        // The button toggles the item container and its icon; tapping the header row forwards to
        // the button.
        findViewById<ImageView>(R.id.collapse_btn).setOnClickListener { onCollapseClick(this, it) }
        findViewById<LinearLayout>(R.id.collapse_container).setOnClickListener {
            onContainerClick(
                this,
                it
            )
        }
        // Unknown bindings get an empty title.
        val title: String = when (selection.binding) {
            "SACHSENMOBIL_ANFRAGE" -> getContext().getString(R.string.lbl_service_class)
            "SACHSENMOBIL_REISENDER" -> getContext().getString(R.string.lbl_passenger_number, travelerCount)
            "SACHSENMOBIL_ERWEITERUNG" -> getContext().getString(R.string.lbl_takings)
            else -> ""
        }

        findViewById<TextView>(R.id.title_view).text = title
        applyDefaultSelection()
        updateVisibility()
        // Toggles once, so the container starts in the opposite state to the one the layout
        // declares.
        findViewById<ImageView>(R.id.collapse_btn).performClick()
    }

    /**
     * Builds one object per recorded group with the traveller count, group id, item index and the
     * item's value reparsed from its string form as JSON; Gson stores a null value as JSON null.
     * Order follows the HashMap, not the group order.
     */
    fun getUserSelections(): JsonArray {
        val selectedItemsJson = JsonArray()
        for ((id, item) in selectedItems) {
            val o = JsonObject()
            o.addProperty("traveler", travelerCount)
            o.addProperty("groupId", id)
            o.addProperty("itemId", item.index)
            o.add("value", item.value?.toString()?.let { JsonParser.parseString(it) })
            selectedItemsJson.add(o)
        }
        return selectedItemsJson
    }

    private fun getTAG(): String {
        return "section"
    }

    /**
     * Default indices are applied by list position, so entry i goes to the i-th group id. The view
     * is told in every case, but the item is recorded only for an index above zero in a
     * Selection-type group. Failures while reading the selected item are swallowed and leave that
     * group unrecorded.
     */
    private fun applyDefaultSelection() {
        val value = selection.defSelection
        if (value?.isNotEmpty() == true) {
            LogHelper.verbose(TAG, "def: $value")
            for (i in value.indices) {
                groupViews[groupIds.elementAt(i)]?.selectItemByIndex(value[i])
                if (value[i] > 0 && groupViews[groupIds.elementAt(i)] != null) {
                    if (groupViews[groupIds.elementAt(i)]?.group?.groupType == GroupType.Selection.name) {
                        try {
                            selectedItems[groupIds.elementAt(i)] =
                                groupViews[groupIds.elementAt(i)]?.getSelectedItem()!!
                            LogHelper.verbose(
                                TAG,
                                "selected: ${groupIds.elementAt(i)}: ${
                                    groupViews[groupIds.elementAt(i)]?.getSelectedItem()
                                }"
                            )
                        } catch (ignored: Exception) {

                        }
                    }
                }
            }
        }
    }

    /**
     * Hides the whole section when no group view is visible, including when there are no views at
     * all; it never makes the section visible again.
     */
    private fun updateVisibility() {
        var hasVisibleItem = false
        for (view in groupViews.values) {
            if (view.visibility == View.VISIBLE) {
                hasVisibleItem = true
            }
        }
        if (!hasVisibleItem) {
            visibility = View.GONE
        }
    }

    /**
     * Choosing in the first group clears all later groups before the new choice is recorded and
     * propagated.
     */
    override fun onGroupItemSelected(group: Group, selectedItem: Item) {
        if (groupIds.indexOf(group.groupId) == 0) {
            resetSelectionsFrom(0)
        }
        selectedItems[group.groupId] = selectedItem
        LogHelper.verbose(TAG, "onGroupItemSelected: ${group.groupId}:${selectedItem.index} ${selectedItem.value}")
        selectItem(group.groupId, selectedItem)
    }

    private fun selectItem(groupId: Int, selectedItem: Item) {
        val position = selection.groups.indexOf(groupId)
        // For traveller sections any choice clears the groups after it.
        if (selection.binding == "SACHSENMOBIL_REISENDER") {
            resetSelectionsFrom(groupIds.indexOf(groupId))
        }
        LogHelper.verbose(TAG, "SELCTION NOW IS $selectedItems")

        // Starts from the rows whose range at the chosen group's position contains the new index.
        var selections = filterValidSelections(position, selectedItem.index, selection.validSelections)
        val invalidGroups = HashSet<Int>()

        // Every other recorded choice narrows the rows further; a choice that would leave no rows
        // is not applied, and its group is dropped from the map instead.
        for (validGroup in selectedItems) {
            if (validGroup.key == groupId) continue
            val index = selection.groups.indexOf(validGroup.key)
            val tmp = filterValidSelections(index, validGroup.value.index, selections)
            if (tmp.isNotEmpty()) {
                selections = tmp
            } else {
                invalidGroups.add(validGroup.key)
            }
        }

        if (invalidGroups.isNotEmpty()) {
            for (id in invalidGroups) {
                selectedItems.remove(id)
            }
        }

        LogHelper.verbose(getTAG(), "size: ${selections.size}")
        // With no rows left, later groups keep their current items and the chosen item stays as
        // recorded by onGroupItemSelected.
        if (selections.isNotEmpty()) {
            val result = toGroupPairs(selections)
            for (pair in result) {
                val parentPosition = selection.groups.indexOf(groupId)
                val currPosition = selection.groups.indexOf(pair.key)
                // Only groups after the chosen one in selection.groups order have their items
                // limited to the collected ranges; groups without a view are skipped.
                if (currPosition != -1 && parentPosition != -1 && parentPosition < currPosition) {
                    groupViews[pair.key]?.filterByIndexes(pair.value) ?: continue
                }
            }

            applyMinimumSelection(selections)

            LogHelper.verbose(TAG, "SELECTED ITEMS 1 $selectedItems")
            groupViews[groupId]?.selectItemForIndex(selectedItem.index)
            // Stores what the view actually selected after the minimum pass; throws if the chosen
            // group has no view.
            selectedItems[groupId] = groupViews[groupId]!!.getSelectedItem()
            LogHelper.verbose(TAG, "SELECTED ITEMS $selectedItems")
        }
    }

    /**
     * Clears groups strictly after position in groupIds order, so position 0 keeps the first
     * group; an IndexOutOfBoundsException from resetView is ignored.
     */
    private fun resetSelectionsFrom(position: Int) {
        LogHelper.verbose(
            SelectionView::class.java.simpleName,
            "resetSelectedItemsFromPosition: "
        )
        for (view in groupViews) {
            if (groupIds.indexOf(view.key) > position) {
                selectedItems.remove(view.key)
                try {
                    view.value.resetView()
                } catch (ignored: IndexOutOfBoundsException) {
                }
            }
        }
    }

    /**
     * Keeps rows whose pair at position and position+1 encloses selectedIndex. For row [1,3],
     * index 2 stays and index 4 is dropped, and an equal pair [2,2] keeps only index 2.
     */
    private fun filterValidSelections(
        position: Int,
        selectedIndex: Int,
        selections: List<List<Int>>
    ): List<List<Int>> {
        return selections.filter {
            if (it[position] == it[position + 1]) {
                it[position] == selectedIndex
            } else {
                if (selectedIndex > it[position + 1] || it[position] > selectedIndex) {
                    false
                } else {
                    true
                }
            }
        }
    }

    /**
     * For each even column i, collects the distinct (lower, upper) pairs over all rows and keys
     * them by selection.groups[i]; needs at least one row.
     */
    private fun toGroupPairs(selections: List<List<Int>>): HashMap<Int, List<Pair<Int, Int>>> {
        val indices = HashMap<Int, List<Pair<Int, Int>>>()
        for (i in selections[0].indices step 2) {
            val minMax = HashSet<Pair<Int, Int>>()
            for (selection in selections) {
                minMax.add(Pair(selection[i], selection[i + 1]))
            }
            indices[selection.groups[i]] = minMax.toList()
        }

        return indices
    }

    /**
     * The view argument is unused; the container's current visibility decides both the new state
     * and the arrow icon.
     */
    private fun onCollapseClick(sectionView: SelectionView, view: View?) {
        val vis = sectionView.findViewById<LinearLayout>(R.id.container).visibility
        val b = vis == GONE
        sectionView.findViewById<LinearLayout>(R.id.container).visibility =
            if (b) View.VISIBLE else GONE
        sectionView.findViewById<ImageView>(R.id.collapse_btn)
            .setImageResource(if (b) R.drawable.ic_find_previous_holo_light else R.drawable.ic_find_next_holo_light)
    }

    private fun onContainerClick(sectionView: SelectionView, view: View?) {
        sectionView.findViewById<ImageView>(R.id.collapse_btn).performClick()
    }

    /**
     * Same per-position logic as the defaults, using the computed minimums; a -1 entry is passed
     * to the view but never recorded.
     */
    private fun applyMinimumSelection(validSelections: List<List<Int>>) {
        val minimum = computeMinimums(validSelections)
        if (minimum.isNotEmpty()) {
            LogHelper.verbose(TAG, "MINIMUM: $minimum")
            for (i in minimum.indices) {
                groupViews[groupIds.elementAt(i)]?.selectItemForIndex(minimum[i])
                if (minimum[i] > 0 && groupViews[groupIds.elementAt(i)] != null) {
                    if (groupViews[groupIds.elementAt(i)]?.group?.groupType == GroupType.Selection.name) {
                        try {
                            selectedItems[groupIds.elementAt(i)] =
                                groupViews[groupIds.elementAt(i)]?.getSelectedItem()!!
                            LogHelper.verbose(
                                TAG,
                                " minimum selected: ${groupIds.elementAt(i)}: ${
                                    groupViews[groupIds.elementAt(i)]?.getSelectedItem()
                                }"
                            )
                        } catch (ignored: Exception) {

                        }
                    }
                }
            }
        }
    }

    /**
     * Finds, for each even column, the smallest lower bound among rows that agree with the
     * minimums already found for other columns, or the recorded item index for that group. With no
     * recorded items and rows [0,2,1,1] and [1,3,0,4], column 0 gets 0 from the first row. For
     * column 2 the first row gives 1, and the second row is rejected because minimum 0 lies below
     * its lower bound 1, so the result is [0,1].
     */
    private fun computeMinimums(validSelections: List<List<Int>>): List<Int> {
        val minimumValues = mutableMapOf<Int, Int>()
        for (index in validSelections[0].indices step 2) {
            for (selection in validSelections) {
                updateMinimum(minimumValues, index, this, selection)
            }
        }

        val minimums = ArrayList<Int>()
        for (index in validSelections[0].indices step 2) {
            val value = minimumValues[index]
            // A column that no row could satisfy yields -1.
            if (value == null)
                minimums.add(-1)
            else
                minimums.add(value)
        }
        return minimums
    }

    private fun updateMinimum(minimumValues: MutableMap<Int, Int>, index: Int, sectionView: SelectionView, selection: List<Int>) {
        // Skips rows whose lower bound is not below the current minimum.
        if (minimumValues.containsKey(index) && minimumValues[index]!! <= selection[index])
            return
        // The row must hold the other columns' minimums; this column's own minimum is the one
        // that the row may lower.
        val withinRanges = sectionView.isWithinRanges(selection, minimumValues - index)
        if (withinRanges) {
            // A recorded item for the group looked up at selection.groups[index] wins over the
            // row's lower bound.
            if (sectionView.selectedItems[sectionView.selection.groups[index]] != null)
                minimumValues[index] = sectionView.selectedItems[sectionView.selection.groups[index]]!!.index
            else if (sectionView.selectedItems[sectionView.selection.groups[index]] == null)
                minimumValues[index] = selection[index]
        }
    }

    /**
     * Checks each even column that has a recorded minimum against the row's closed range; columns
     * without one pass.
     */
    fun isWithinRanges(selection: List<Int>, minimumValues: Map<Int, Int>): Boolean {
        for (index in selection.indices step 2)
            if (minimumValues[index] != null) {
                // Returns false when a recorded minimum is either below the column's lower
                // bound or above its upper bound.
                if (minimumValues[index]!! < selection[index] || minimumValues[index]!! > selection[index + 1])
                    return false
            }
        return true
    }
}
