/*
 * Lets the user choose a passenger count for a connection before moving on to the menu screen.
 * newInstance puts the Verbindung into the arguments and onCreate reads it back. onViewCreated
 * seeds the counter with passengerCount, which starts at 1, and wires the next button. Tapping
 * next copies the counter's value into passengerCount and navigates to PpeMenuFragment with the
 * connection and that count.
 */
package de.norlalin.htd.android.lib.sachsen.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import de.norlalin.htd.android.lib.BaseFragment
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.ausk.Verbindung
import de.norlalin.htd.android.lib.ui.view.CounterView
import de.norlalin.htd.android.lib.ui.view.branded.BrandedButton

class PassengerCountFragment : BaseFragment() {

    lateinit var verbindung: Verbindung
    /**
     * Because onViewCreated seeds the counter from this field, a recreated view on the same
     * instance shows the last confirmed count.
     */
    var passengerCount: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing argument makes this cast throw, so the fragment must be created through
        // newInstance.
        verbindung = arguments?.getSerializable("verbindung") as Verbindung
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sm_passenger_count, container, false)
    }

    override fun onResume() {
        super.onResume()

        setHeaderTitle(getString(R.string.lbl_passenger))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<CounterView>(R.id.passenger_counter).setValue(passengerCount)

        // noinspection ResourceType
        view.findViewById<BrandedButton>(R.id.nextBtn).setBrandedBackgroundTint(resources.getColor(R.color.hintGreen))
        view.findViewById<BrandedButton>(R.id.nextBtn).setOnClickListener { onNextClicked(it) }
    }

    private fun onNextClicked(view: View) {
        // The count is read from the counter only at tap time rather than tracked on each change.
        passengerCount = requireView().findViewById<CounterView>(R.id.passenger_counter).counterValue
        navigateTo(PpeMenuFragment.newInstance(verbindung, passengerCount))
    }

    companion object {
        fun newInstance(verbindung: Verbindung): PassengerCountFragment {
            val bundle = Bundle()
            bundle.putSerializable("verbindung", verbindung)
            return PassengerCountFragment().also { it.arguments = bundle }
        }
    }

    override fun getScreenName(): String {
        return "PassengerCount"
    }
}
