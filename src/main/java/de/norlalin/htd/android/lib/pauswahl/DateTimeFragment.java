/*
 * Lets the user pick the start of validity as a date, a time or both, and writes the confirmed
 * value into ConnectorRouter before moving to the next selection step. vfdType comes from the
 * "keyInputVfdType" argument and defaults to 3. A value of 1 shows only the date picker, 2 shows
 * only the time picker, and any other value shows both. onResume binds the views and loads the
 * pickers from calendar. The OK button copies the pickers back into calendar and navigates on, and
 * the today button resets calendar to now. calendar is the one shared value between these paths,
 * so it keeps the last confirmed or reset value across resumes.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;

import java.util.Calendar;

public class DateTimeFragment extends BaseFragment implements
        View.OnClickListener {

    /**
     * Starts at the moment the fragment is created, and changes only through the OK and today
     * buttons.
     */
    public Calendar calendar = Calendar.getInstance();

    public Button okButton = null;
    public Button todayButton = null;

    public DatePicker datePicker = null;
    public TimePicker timePicker = null;
    public int vfdType = 3;

    /**
     * Needs datePicker and timePicker, which are bound in onResume. Hour and minute are pushed
     * only in modes 2 and 3, so in mode 1 the hidden time picker keeps its own values.
     */
    public final void updatePickers() {
        datePicker.updateDate(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
        if (vfdType == 2 || vfdType == 3) {
            timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(calendar.get(Calendar.MINUTE));
        }
    }

    @Override
    public void onClick(View v) {
        if (v==okButton) {
            // Clearing focus commits any value still being typed into a picker's text field, so
            // the reads below see it.
            datePicker.clearFocus();
            timePicker.clearFocus();

            calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
            // DatePicker and Calendar both count months from 0, so the value is passed through
            // unchanged.
            calendar.set(Calendar.MONTH, datePicker.getMonth());
            calendar.set(Calendar.YEAR, datePicker.getYear());

            // Hour and minute are read even in mode 1, where the time picker is hidden.
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour().intValue());
            calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute().intValue());

            ConnectorRouter.setValidFromCalendar(calendar);

            navigateTo(ParamSelector.createStep(null, this));
        } else if (v==todayButton) {
            // Resets both date and time to now, then redraws the pickers.
            calendar = Calendar.getInstance();
            updatePickers();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getArguments() != null) {
            // A missing key keeps mode 3.
            this.vfdType = this.getArguments().getInt("keyInputVfdType", 3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.frag_datetimepicker, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        setHeaderTitle(getString(R.string.msg_GueltigAb));

        // Views are looked up again on every resume, so the fields always point at the current
        // view hierarchy.
        datePicker = ((DatePicker) findViewOf(R.id.datepick_htd1));
        timePicker = ((TimePicker) findViewOf(R.id.timepick_htd1));

        // Each resume reloads the pickers from calendar, so picker changes that were never
        // confirmed with OK are dropped.
        updatePickers();

        okButton = (Button) findViewOf(R.id.dialog_button1);
        okButton.setOnClickListener(this);

        todayButton = (Button) findViewOf(R.id.dialog_button2);
        todayButton.setOnClickListener(this);

        // The date picker is hidden only in mode 2.
        datePicker.setVisibility(this.vfdType == 2 ? View.GONE : View.VISIBLE);

        // In mode 1 only the date is shown and the today button gets its date label. Every other
        // mode shows a 24-hour time picker and gives it focus.
        if (this.vfdType == 1) {
            datePicker.requestFocus();
            timePicker.setVisibility(View.GONE);
            todayButton.setText(R.string.lbl_heute);
        } else {
            timePicker.requestFocus();
            timePicker.setVisibility(View.VISIBLE);
            timePicker.setIs24HourView(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

	@Override
	public String getScreenName() {
		return "InputVfd"; //$NON-NLS-1$
	}

}
