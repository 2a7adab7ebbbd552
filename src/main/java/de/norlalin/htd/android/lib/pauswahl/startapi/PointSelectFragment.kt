/*
 * Lets the user pick a start (mode 7) or destination (mode 8) from a list loaded in the
 * background, filter it by typing, and store the choice in the shared ConnectorRouter.selection
 * before opening the next step. onCreate builds the title and reads an optional ExternalConnector
 * from the activity intent. onViewCreated wires the filter and starts PointListLoader, whose
 * PointsCallback fills the list and may auto-select the connector's preset.
 */
package de.norlalin.htd.android.lib.pauswahl.startapi

import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatEditText
import de.norlalin.htd.android.lib.BaseFragment
import de.norlalin.htd.android.lib.ConnectorRouter
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.config.ExternalConnector
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2
import de.norlalin.htd.android.lib.pauswahl.startapi.model.Point
import de.norlalin.htd.android.lib.util.AppConfig
import de.norlalin.htd.android.lib.util.AppPrefs
import de.norlalin.htd.android.lib.util.StringListAdapter
import de.norlalin.htd.android.lib.util.StringUtils

class PointSelectFragment() : BaseFragment() {
    /**
     * aktueller Anzeigemodus (7 = Start, 8 = Ziel)
     */
    var mode = 0

    /**
     * Built in onCreate and shown as the filter field's hint, so it must be set before
     * onViewCreated runs.
     */
    private var title: String = ""
    /**
     * Stays null until the points arrive; the text watcher skips filtering until then, and each
     * load replaces it.
     */
    var adapter: StringListAdapter? = null
    /**
     * Hilfsvariable für Übergabe worin Start und Ziel steht
     */
    var connector: ExternalConnector? = null
        private set

    /**
     * Writes into the shared selection at index mode, so a start lands in slot 7 and a destination
     * in slot 8, where the destination loader later reads texts[7].
     */
    private fun storeSelection(value: String) {
        val sel: Ticket2 = ConnectorRouter.selection
        sel.texts[mode] = value
        sel.filled[mode] = true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val args: Bundle? = arguments
        if (args != null) {
            val selection: TicketArguments = TicketArguments.fromBundle(args)

            // Only a non-blank currTicket replaces the shared selection with the bundle's data;
            // otherwise the existing selection stays as it is.
            if (!StringUtils.isBlank(selection.currTicket)) {
                ConnectorRouter.selection.loadFromData(selection)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The index into fromLabels comes from the first bits entry of the shared selection.
        val idx: Int = AppPrefs.lowestSetBitIndex(ConnectorRouter.selection.bits[0])
        val conf: AppConfig = AppConfig.getInstance(activity)
        val list: Array<String> = conf.fromLabels[idx]
        title = if (mode == 8)
            getString(R.string.title_Ziel)
        else
            getString(R.string.title_Start)
        // Only the size check matters: a one-entry list leaves the title unchanged, while two or
        // more entries append " - " plus entry 1.
        if (list.isNotEmpty() && list.size > 1) {
            title += " - " + list[1]
        }

        // Without this extra, connector stays null and no preset is auto-selected.
        if ((activity != null) && (requireActivity().intent != null) && (requireActivity().intent.hasExtra("EXTERNAL_CONNECTOR"))) {
            connector =
                requireActivity().intent.getSerializableExtra("EXTERNAL_CONNECTOR") as ExternalConnector
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.frag_list_filter_simple, container, false)

        return view
    }

    override fun onPause() {
        super.onPause()

        hideKeyboard()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Hidden here and shown only after the loader is started at the end of this method.
        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        requireView().findViewById<AppCompatEditText>(R.id.frag_list_edittext).hint = title

        requireView().findViewById<AppCompatEditText>(R.id.frag_list_edittext)
            .addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                // Typed text is lower-cased before filtering, and empty text passes null to the
                // filter.
                override fun afterTextChanged(s: Editable?) {
                    if (adapter != null) {
                        val f = adapter!!.filter
                        if (f != null) {
                            val filterStr =
                                if ((s != null) && (s.isNotEmpty())) s.toString()
                                    .lowercase(
                                        loc
                                    ) else null
                            f.filter(filterStr)
                        }
                    }
                }

                override fun beforeTextChanged(
                    s: CharSequence?, start: Int, count: Int, after: Int
                ) {
                }
            })


        // Link listener
        val pointsCallback = object : PointsCallback {
            override fun onPointsLoaded(pointList: List<Point>) {
                // The load finishes asynchronously, so the fragment may have lost its view or
                // context by then; the result is dropped in that case.
                if (this@PointSelectFragment.view == null || context == null) return
                requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE

                // Process the point list
                val points: ArrayList<String> = ArrayList<String>()
                for (point in pointList) {
                    points.add(point.name)
                }
                adapter = StringListAdapter(requireContext(), points, -1)
                requireView().findViewById<ListView>(R.id.main_listview).adapter = adapter
                // Reads the clicked name back from the list's adapter by position and applies it
                // with the normal transition.
                requireView().findViewById<ListView>(R.id.main_listview)
                    .setOnItemClickListener({ arg0: AdapterView<*>, _: View?, arg2: Int, _: Long ->
                        applySelection(
                            arg0.adapter.getItem(arg2) as String, false
                        )
                    })

                // The connector's start (mode 7) or end (any other mode) is applied without
                // transition only if it exactly matches a loaded name.
                if (connector != null) {
                    val value: String?
                    value = if (mode == 7) {
                        connector!!.start
                    } else {
                        connector!!.end
                    }
                    if ((value != null) && (value.isNotEmpty())) {
                        if (points.contains(value)) {
                            applySelection(value, true)
                        }
                    }
                }
            }
        }

        val selection: Ticket2 = ConnectorRouter.selection
        val conf: AppConfig = AppConfig.getInstance(activity)
        val task: AsyncTask<Void, Void, ArrayList<Point>>

        // Mode 8 takes its URL source from productName and also passes the stored start text;
        // other modes use the tariff's source.
        if (mode == 8) {
            val urlParams = conf.getUrlSource(selection.productName)
            // Zielliste hängt vom gewählten Start ab
            task = PointListLoader(
                ConnectorRouter.selection.texts[7],
                urlParams,
                pointsCallback
            )
        } else {
            val urlParams = conf.getUrlSource(selection.tariff)
            task = PointListLoader(
                urlParams,
                pointsCallback
            )
        }

        // Starts the background load; the list is filled only when pointsCallback fires.
        task.execute()
        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
    }

    private fun applySelection(sel: String, noTransition: Boolean) {
        // Stores the value first, then opens the step built by ParamSelector.createStep;
        // noTransition is true only for the connector's auto-selection.
        storeSelection(sel)
        openFragment(
            ParamSelector.createStep(
                null,
                this@PointSelectFragment
            ), noTransition
        )
    }

    override fun getScreenName(): String {
        return "SelectFromToFromApi"
    }
}
