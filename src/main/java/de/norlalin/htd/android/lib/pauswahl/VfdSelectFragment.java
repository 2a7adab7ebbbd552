/*
 * Builds the list of validity periods for the current ticket and records the chosen one. loadData
 * reads a period type and a period count from the ticket's third bit word, fills periodOptions
 * with month names or week labels, and turns each into a row. onItemClick maps the tapped position
 * back to a value, stores it as param 6 of the shared selection and moves to the next step.
 * periodOptions and periodType are shared by these two calls, so loadData must run first.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.pauswahl.base.SingleSelectFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Fragment used to provide a selection of the validity of a ticket.
 */
public class VfdSelectFragment extends SingleSelectFragment implements AdapterView.OnItemClickListener {

    public List<String> periodOptions;
    public int periodType;

    /**
     * Default constructor.
     */
    public VfdSelectFragment() {
        super(6);
    }

    @Override
    public void loadData(Context context) {
        rows = new ArrayList<>();
        // Populate periods list.
        Ticket2 ticket = ConnectorRouter.getSelection();
        // Type 4 gives month entries and type 5 gives week entries; the count says how many to
        // show.
        periodType = AppConfig.getLevelForFilter(ticket.bits[2]);
        // Retrieve number of periods to be shown.
        int count = AppConfig.getLevelOf(ticket.bits[2]);
        // Populate month periods.
        if (periodType == 4) {
            Hashtable<String, String> monthDays = DateUtil.getMonthNames(context);
            List<String> months = new ArrayList<>();
            // The months list must start from current month, not from January as it comes in monthDays.
            int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
            for (int i = currentMonth; i < monthDays.size(); i++) {
                months.add(monthDays.get("" + i));
            }
            for (int i = 0; i < currentMonth; i++) {
                months.add(monthDays.get("" + i));
            }
            // Keeps the first count months starting from the current one; subList throws unless
            // count lies between 0 and the list size.
            periodOptions = months.subList(0, count);
        } else if (periodType == 5) {
            periodOptions = new ArrayList<>();
            periodOptions.add(context.getString(R.string.lbl_this_week));
            periodOptions.add(context.getString(R.string.lbl_next_week));
            // A count of 3 adds a third label carrying the week-of-year number two weeks from now,
            // with weeks counted from Monday.
            if (count == 3) {
                Calendar targetWeek = Calendar.getInstance();
                targetWeek.setFirstDayOfWeek(Calendar.MONDAY);
                targetWeek.add(Calendar.WEEK_OF_YEAR, 2);
                periodOptions.add(context.getString(R.string.lbl_later_week, targetWeek.get(Calendar.WEEK_OF_YEAR)));
            }
        }
        for (String period : periodOptions) {
            HashMap<String, Object> row = new HashMap<>();
            row.put("icon", new Integer(R.drawable.ic_eintrag));
            row.put("title", period);
            rows.add(row);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String item = "";
        // Month choices store the shown name, and week choices store the RelativePeriod constant
        // whose ordinal equals the position, so the week labels built in loadData must follow the
        // enum order. For any other type item stays empty.
        if (periodType == 4) {
            // Store name of month.
            item = periodOptions.get(position);
        } else if (periodType == 5) {
            // Store the relative period at the selected position.
            item = DateUtil.RelativePeriod.values()[position].toString();
        }
        ConnectorRouter.getSelection().setParam(6, item);
        navigateTo(ParamSelector.createStep(null, this));
    }

    @Override
    public String getScreenName() {
        return "SelectVfd";
    }

}
