/*
 * Shows a form built from a connection's ppeParameters JSON and sends the user's choices to fetch
 * offers. newInstance stores the Verbindung and passenger count in the arguments. onCreate reads
 * them back and parses the parameters into paramsMenu. onViewCreated adds SelectionViews for each
 * selection to section_container and records them in selectionViews. Tapping the next button
 * serializes paramsMenu with every view's current choices and launches the request with this
 * fragment as callback. onResult then shows an error dialog or opens OffersOverviewFragment with
 * the raw offers response.
 */
package de.norlalin.htd.android.lib.sachsen.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import de.norlalin.htd.android.lib.BaseFragment
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.ausk.Verbindung
import de.norlalin.htd.android.lib.dialog.ErrorDialogs
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel
import de.norlalin.htd.android.lib.network.DownloadCallback
import de.norlalin.htd.android.lib.network.RequestLauncher
import de.norlalin.htd.android.lib.network.data.NetworkRequest
import de.norlalin.htd.android.lib.sachsen.model.ParamsMenu
import de.norlalin.htd.android.lib.sachsen.model.Selection
import de.norlalin.htd.android.lib.ui.view.branded.BrandedButton
import de.norlalin.htd.android.lib.util.LogHelper
import de.norlalin.htd.android.lib.util.ProcessDataHandler

class PpeMenuFragment : BaseFragment(), DownloadCallback {

    lateinit var verbindung: Verbindung
    private lateinit var paramsMenu: ParamsMenu
    /**
     * Filled by buildSelectionViews and read by sendOffersRequest, which sends an empty selections
     * array if no views were built.
     */
    private val selectionViews = HashMap<Selection, ArrayList<SelectionView>>()
    /**
     * Defaults to 1 but is replaced from the arguments; it sets both the number of views for
     * iterated selections and numberIterations in the request.
     */
    var passengerCount = 1

    private fun sendOffersRequest(){
        // Without parsed parameters no request is sent, so the next button does nothing.
        if (!::paramsMenu.isInitialized) return

        val paramsMenuJsonObject = JsonObject()
        val gson = GsonBuilder().create()
        paramsMenuJsonObject.add("outputBindings", gson.toJsonTree(paramsMenu.outputBindings))
        paramsMenuJsonObject.add("rawSelections", gson.toJsonTree(paramsMenu.rawSelections))
        paramsMenuJsonObject.add("rawGroups", gson.toJsonTree(paramsMenu.rawGroups))
        val jsonSection = JsonArray()
        // Iteration follows the HashMap, so the order of the sent selections need not match
        // paramsMenu.selections.
        for((selection, selectionViewList) in selectionViews){
            // This writes into the Selection object itself before it is serialized, so the
            // passenger count goes out in the request.
            if(selection.toIterate){
                selection.numberIterations = passengerCount
            }
            // The definition lists are dropped, and "selections" is filled with what the user
            // chose in all views of this selection, joined in view order with passenger 1 first.
            val selectionJsonObject = gson.toJsonTree(selection).asJsonObject
            selectionJsonObject.remove("groups")
            selectionJsonObject.remove("validSelections")
            selectionJsonObject.remove("defaultSelection")
            val selectionJsonObjectArray = JsonArray()
            for(selectionView in selectionViewList){
                selectionJsonObjectArray.addAll(selectionView.getUserSelections())
            }
            selectionJsonObject.add("selections", selectionJsonObjectArray)
            jsonSection.add(selectionJsonObject)
        }
        paramsMenuJsonObject.add("selections", jsonSection)
        // The payload is two tagged blocks in a row: the JSON object inside ppeParameters tags,
        // then the connection's ppeJsonConnection text inside ppeJsonConnection tags.
        var payload = "<ppeParameters>".plus(paramsMenuJsonObject).plus("</ppeParameters>")
        payload = payload.plus("<ppeJsonConnection>").plus(verbindung.ppeJsonConnection).plus("</ppeJsonConnection>")
        LogHelper.info("result", payload)
        // This fragment is the session, so the reply arrives in onResult.
        RequestLauncher.launch(NetworkRequest.NetworkRequestBuilder()
                .setSession(this)
                .setProcessName("web.FetchSachsenOffersProcess")
                .setPayload(payload)
                .build())
    }

    private fun buildSelectionViews() {
        if (!::paramsMenu.isInitialized) return
        // Each selection's list replaces any earlier map entry, while the views are appended to
        // the container.
        for (selection in paramsMenu.selections) {
            val selectionViews = ArrayList<SelectionView>()
            // Iterated selections get one view per passenger
            if (selection.toIterate) {
                // Example: passengerCount 3 gives views numbered 1, 2 and 3; a count of 0 gives
                // none, because 1..0 is empty.
                for (i in 1..passengerCount){
                    val selectionView = SelectionView(requireContext(), selection, paramsMenu.groups, i)
                    selectionViews.add(selectionView)
                    requireView().findViewById<LinearLayout>(R.id.section_container).addView(selectionView)
                }
            } else {
                val selectionView = SelectionView(requireContext(), selection, paramsMenu.groups, 1)
                selectionViews.add(selectionView)
                requireView().findViewById<LinearLayout>(R.id.section_container).addView(selectionView)
            }
            this.selectionViews[selection] = selectionViews
        }

    }

    companion object {
        private const val ARG_VERBINDUNG = "verbindung"
        private const val ARG_PASSENGER_COUNT = "passengerCount"
        /**
         * Both values go into the arguments so that onCreate can read them back.
         */
        fun newInstance(verbindung: Verbindung, passengerCount: Int): PpeMenuFragment {
            val args = Bundle()
            args.putSerializable(ARG_VERBINDUNG, verbindung)
            args.putInt(ARG_PASSENGER_COUNT, passengerCount)
            val fragment = PpeMenuFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments verbindung stays uninitialized and the next statement throws, so the
        // fragment must come from newInstance.
        arguments?.let {
            verbindung = it.getSerializable(ARG_VERBINDUNG) as Verbindung
            passengerCount = it.getInt(ARG_PASSENGER_COUNT)
        }
        // paramsMenu stays unset for blank parameters, and no selection views are built then.
        if(!verbindung.ppeParameters.isNullOrBlank()){
            paramsMenu = Gson().fromJson(verbindung.ppeParameters, ParamsMenu::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sachsen_menu, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Set on each resume, so the header is restored when the user comes back to this screen.
        setHeaderTitle(getString(R.string.menu_VBA))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<BrandedButton>(R.id.nextBtn).setBrandedBackgroundTint(resources.getColor(R.color.hintGreen))
        requireView().findViewById<BrandedButton>(R.id.nextBtn).setOnClickListener {
            sendOffersRequest()
        }
        // Built here and not in onCreate, because the views need the inflated section_container
        // and a context.
        buildSelectionViews()
    }

    override fun getScreenName(): String {
        return "PPEMenuFragment"
    }

    override fun onResult(result: String?) {
        // A non-blank error message takes precedence: it is shown as the dialog title and no
        // offers are parsed.
        ProcessDataHandler.takeErrorResponse()?.let {
            if (it.message.isNotBlank()) {
                ErrorDialogs.showError(ErrorDialogModel.ErrorDialogBuilder()
                        .setTitle(it.message)
                        .setContext(context)
                        .build())
                return
            }
        }
        val offersResponse = ProcessDataHandler.getSachsenOffers()
        // offersMenu is only used for the checks below.
        val offersMenu = Gson().fromJson(offersResponse, ParamsMenu::class.java)
        // A dialog appears only when there are no groups and an errorMessage is set; with no
        // groups and no errorMessage the code still navigates to the overview.
        if (offersMenu.groups.isNullOrEmpty()) {
            if (!offersMenu.errorMessage.isNullOrEmpty()) {
                ErrorDialogs.showError(ErrorDialogModel.ErrorDialogBuilder()
                        .setContext(activity)
                        .setSubMessage(result)
                        .setTitle(getString(R.string.err_keine_Ergebnisse))
                        .build())
                return
            }
        }
        // The raw offers JSON string, not the parsed offersMenu, is handed on with the passenger
        // count.
        navigateTo(OffersOverviewFragment.newInstance(offersResponse, passengerCount))
    }
}
