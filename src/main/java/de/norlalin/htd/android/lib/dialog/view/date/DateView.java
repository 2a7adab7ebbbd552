/*
 * Wraps a date picker and a 24-hour time picker so a dialog can preset, limit and read back one
 * date and time. A caller applies DateSettings through setParameters to hide date spinners, show
 * or hide the time picker and set the selected, minimum and maximum dates, or calls
 * setToCurrentTime. getDate then merges both pickers into one Calendar. Every method expects
 * onInflated to have filled the picker fields first.
 */
package de.norlalin.htd.android.lib.dialog.view.date;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.model.date.DateSettings;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

import java.util.Calendar;
import java.util.List;

/**
 * Hosts a date picker and a 24-hour time picker inflated from view_date. Both fields are null
 * until onInflated runs.
 */
public class DateView extends InflatedFrameLayout {

    public DatePicker datePicker;

    public TimePicker timePicker;

    public DateView(@NonNull Context context) {
        super(context);
    }
    public DateView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DateView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onInflated(View view, @Nullable AttributeSet attrs) {
        datePicker = view.findViewById(R.id.date_picker);

        timePicker = view.findViewById(R.id.time_picker);
        // Shows hours 0–23 whatever the device's 12/24-hour setting is.
        timePicker.setIs24HourView(true);
    }

    // Field codes in the order list: 2 = year, 1 = month, 0 = day
    public final void hideDateFields(List<Integer> order) {
        // The spinner ids belong to the platform's own DatePicker layout and are looked up by
        // name. getIdentifier returns 0 when a name does not exist, and the checks below skip
        // hiding in that case.
        int yearSpinnerId = getResources().getIdentifier("year", "id", "android");
        int monthSpinnerId = getResources().getIdentifier("month", "id", "android");
        int daySpinnerId = getResources().getIdentifier("day", "id", "android");

        if (!order.contains(2) && yearSpinnerId != 0) {
            datePicker.findViewById(yearSpinnerId).setVisibility(View.GONE);
        } else if (!order.contains(1) && monthSpinnerId != 0) {
            datePicker.findViewById(monthSpinnerId).setVisibility(View.GONE);
        } else if (!order.contains(0) && daySpinnerId != 0) {
            datePicker.findViewById(daySpinnerId).setVisibility(View.GONE);
        }
    }

    public void setToCurrentTime() {
        Calendar calendar = Calendar.getInstance();
        this.datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // setHour and setMinute exist only from API 23 on, which the greater-than-LOLLIPOP_MR1
        // test selects. Older devices use the earlier setters with the same values.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            this.timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
            this.timePicker.setMinute(calendar.get(Calendar.MINUTE));
        } else {
            this.timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            this.timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        }
    }

    public Calendar getDate() {
        // Clearing focus ends any text edit still open in a picker spinner, so a typed value is
        // taken before the fields are read.
        datePicker.clearFocus();
        timePicker.clearFocus();

        // Starts from now, so seconds and milliseconds are those of the call, not zero. Only day,
        // month, year, hour and minute come from the pickers. DatePicker and Calendar both count
        // months from 0, so a picked March arrives as 2 and is stored as 2 unchanged.
        Calendar date = Calendar.getInstance();
        date.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
        date.set(Calendar.MONTH, datePicker.getMonth());
        date.set(Calendar.YEAR, datePicker.getYear());
        date.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
        date.set(Calendar.MINUTE, timePicker.getCurrentMinute());

        return date;
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_date;
    }

    public void setParameters(DateSettings parameters) {
        this.hideDateFields(parameters.getFieldOrder());
        // The time picker is shown only when the settings report isDayVisible as true.
        this.timePicker.setVisibility(parameters.isDayVisible() ? View.VISIBLE : View.GONE);

        Calendar selectedDate = parameters.getSelectedDate();
        if(selectedDate != null){
            this.datePicker.updateDate(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));
        }

        Calendar minDate = parameters.getMinDate();
        if(minDate != null){
            // Bounds are passed as epoch milliseconds from the given Calendar, including its time
            // of day.
            this.datePicker.setMinDate(minDate.getTimeInMillis());
        }

        Calendar maxDate = parameters.getMaxDate();
        if(maxDate != null){
            this.datePicker.setMaxDate(maxDate.getTimeInMillis());
        }
    }
}
