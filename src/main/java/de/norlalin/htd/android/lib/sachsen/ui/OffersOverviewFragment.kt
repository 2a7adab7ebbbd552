/*
 * Shows the offers parsed from a JSON menu string passed in its arguments. newInstance stores the
 * string and a pass count, and onCreate reads them back. onViewCreated parses the menu with Gson,
 * finds the selection bound to "SACHSENMOBIL_ANGEBOT" and the group it references, and fills the
 * list with that group's items. If there is no such group or it has no items, the view switcher
 * shows its second child instead. OffersClickHandler receives the fragment so it can read
 * passCount and open further screens.
 */
package de.norlalin.htd.android.lib.sachsen.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ViewSwitcher
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import de.norlalin.htd.android.lib.BaseFragment
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.sachsen.model.ParamsMenu

class OffersOverviewFragment : BaseFragment() {

    private lateinit var offersResponse: String
    /**
     * Set only from the arguments; OffersClickHandler reads it when opening the ticket-collection
     * screen.
     */
    internal var passCount: Int = 0
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Throws if the arguments lack the offers string, so create this fragment through
            // newInstance.
            offersResponse = it.getString(EXTRA_OFFERS)!!
            passCount = it.getInt(PASS_COUNT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_offers_overview, container, false)
    }

    override fun onResume() {
        super.onResume()
        setHeaderTitle(getString(R.string.lbl_price_info))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the raw string is kept, so the menu is parsed again each time the view is created.
        val offers = Gson().fromJson(offersResponse, ParamsMenu::class.java)

        view.findViewById<RecyclerView>(R.id.offers_list).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val selection = offers.selections.firstOrNull { it.binding == "SACHSENMOBIL_ANGEBOT" }
        // When no selection matches, offerReference is null and only a group whose groupId is null
        // would match.
        val group = offers.groups.firstOrNull { it.groupId == selection?.offerReference }
        if (group != null && group.items.isNotEmpty()) {
            // Child 0 holds the list; child 1 is shown when there is nothing to list.
            view.findViewById<ViewSwitcher>(R.id.view_switcher).displayedChild = 0
            view.findViewById<RecyclerView>(R.id.offers_list).adapter = ItemAdapter(
                group.items,
                OffersClickHandler(selection, offers, this@OffersOverviewFragment)
            )
        } else {
            view.findViewById<ViewSwitcher>(R.id.view_switcher).displayedChild = 1
        }
    }

    // Lets the click handler reach the protected navigation of the base fragment
    internal fun openScreen(target: Fragment) {
        navigateTo(target)
    }

    override fun getScreenName(): String {
        return "SmOffersOverview"
    }

    companion object {
        private const val EXTRA_OFFERS = "offers_response"
        private const val PASS_COUNT = "pass_count"

        @JvmStatic
        fun newInstance(offersResponse: String, passCount: Int): OffersOverviewFragment {
            return OffersOverviewFragment().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_OFFERS, offersResponse)
                    putInt(PASS_COUNT, passCount)
                }
            }
        }
    }

}
