/*
 * Start-date step of the new-subscription flow. It offers the first day of next month, which is
 * left out when the stored status is NEXT_MONTH_DISABLED. When DateUtil.isWithinTwoMonths holds,
 * it also offers the first of the month after. The chosen date is written into selection slot 6 as
 * epoch milliseconds and marked filled. The selection mode is set to 1, and the next picker step
 * opens.
 */
package de.norlalin.htd.android.lib.wswabo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.ThemeStyler;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.ui.span.LinkSpan;
import de.norlalin.htd.android.lib.ui.view.branded.BrandedTextView;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.HtmlUtils;
import de.norlalin.htd.android.lib.util.KeyedValue;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.param.TextParams;
import de.norlalin.htd.android.lib.ConnectorRouter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AboTicketDateFragment extends AboBaseFragment {

    /**
     * Created in onViewCreated and read by the Next handler and the selection listener.
     */
    public AboTicketAdapter adapter;

    @NonNull
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.frag_wsw_new_abo_items, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setHeaderTitle(getString(R.string.abo_screens_title));
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button nextButton = view.findViewById(R.id.button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast holds because getMonthOptions only adds AboItem entries.
                onDateSelected((AboItem) adapter.getSelectedItem());
            }
        });

        ((TextView) view.findViewById(R.id.title)).setText(R.string.abo_title_date);
        final BrandedTextView ticketText = view.findViewById(R.id.ticket_text);
        HtmlUtils.applyHighlight(ticketText,
                new TextParams.Builder()
                        .setTitle(getString(R.string.abo_wsw_agb_clickable_part))
                        .setSpannableText(getContext().getString(R.string.abo_ticket_hint))
                        .setTextColor(ThemeStyler.getButtonColor(getContext()))
                        .setSpan(new LinkSpan.LinkClickListener() {
                            @Override
                            public void onLinkClicked(String url) {
                                Navigator navigator = getNavigationListener();
                                if (navigator != null) {
                                    navigator.openUrl(getString(R.string.abo_wsw_agb_url));
                                }
                            }
                        })
                        .build());
        RecyclerView recyclerView = view.findViewById(R.id.items_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        List<KeyedValue> items = getMonthOptions();
        adapter = new AboTicketAdapter(items, new AboTicketAdapter.SelectionListener() {
            @Override
            public void onItemSelected() {
                nextButton.setEnabled(adapter.getSelectedItem() != null);
            }
        });
        recyclerView.setAdapter(adapter);

    }

    /**
     * bits[6] takes the date as epoch milliseconds, and filled[6] marks that slot as set before
     * the picker step is built from the selection.
     */
    public void onDateSelected(AboItem item) {
        Ticket2 ticket = ConnectorRouter.getSelection();
        ticket.bits[6] = item.getDate().getTime();
        ticket.filled[6] = true;
        ticket.setMode(1);
        showPickerFromBundle(null);
    }

    public List<KeyedValue> getMonthOptions() {
        ArrayList<KeyedValue> options = new ArrayList<>();

        // `tomorrow` is moved to midnight of the first day of next month in the default time zone.
        // For example, 20 March 14:35 becomes 1 April 00:00:00.000. On 31 January the add lands on
        // the end of February, and the day is then set to 1.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.MONTH, 1);
        tomorrow.set(Calendar.DAY_OF_MONTH, tomorrow.getActualMinimum(Calendar.DAY_OF_MONTH));
        tomorrow.set(Calendar.HOUR_OF_DAY, tomorrow.getActualMinimum(Calendar.HOUR_OF_DAY));
        tomorrow.set(Calendar.MINUTE, tomorrow.getActualMinimum(Calendar.MINUTE));
        tomorrow.set(Calendar.SECOND, tomorrow.getActualMinimum(Calendar.SECOND));
        tomorrow.set(Calendar.MILLISECOND, tomorrow.getActualMinimum(Calendar.MILLISECOND));
        AboStatusContractResponse statusResponse = ProcessDataHandler.getAboStatus();

        // A null status response still offers next month, and only the NEXT_MONTH_DISABLED status
        // removes it.
        if (statusResponse == null || !statusResponse.getSubscriptionStatus().equals("NEXT_MONTH_DISABLED")) {
            options.add(new AboItem(DateUtil.formatDate(tomorrow), tomorrow.getTime()));
        }

        // Adds one more month to the same Calendar: 1 April becomes 1 May. If both conditions fail
        // the list is empty and nothing can be picked.
        if (DateUtil.isWithinTwoMonths()) {
            tomorrow.add(Calendar.MONTH, 1);
            options.add(new AboItem(DateUtil.formatDate(tomorrow), tomorrow.getTime()));
        }
        return options;
    }

    @Override
    public String getScreenName() {
        return "AboTicketDate";
    }
}
