/*
 * Lets the user choose the time variant of a subscription ticket. The shared selection is restored
 * from the serialized ticket in the arguments, then the type-2 items from the tariff config are
 * narrowed to those its bit mask allows and shown in a single-choice list. Choosing an item
 * updates the next button and a hint text; the next button hands the chosen item on with index 2.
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

import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.HtmlUtils;
import de.norlalin.htd.android.lib.util.TicketProperties;

import java.util.Iterator;
import java.util.List;

public class AboTicketTimeFragment extends AboBaseFragment {

    public AboTicketAdapter ticketAdapter;

    @Override
    @NonNull
    public View onCreateView(final LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.frag_wsw_new_abo_items, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setHeaderTitle(getString(R.string.abo_screens_title));
    }

    @Override
    public void onViewCreated(final @NonNull View view, final @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Button nextButton = view.findViewById(R.id.button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Passes null when nothing is selected; the button's enabled state is only updated
                // by the selection callback below.
                selectItem((TicketProperties) ticketAdapter.getSelectedItem(), 2);
            }
        });

        view.findViewById(R.id.image_ticket1000).setVisibility(View.VISIBLE);
        view.findViewById(R.id.image_ticket2000).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.abo_title_time);

        final TextView ticketHint = view.findViewById(R.id.ticket_text);
        final RecyclerView itemList = view.findViewById(R.id.items_list);
        itemList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        // Restores the selection before loadAvailableTickets runs, because that filter reads the
        // selection's bit mask.
        final Bundle args = getArguments();
        if (args != null) {
            TicketArguments ticketArgs = TicketArguments.fromBundle(args);
            final String currTicket = ticketArgs.getCurrTicket();
            if (currTicket != null) {
                ConnectorRouter.getSelection().parseFrom(currTicket);
            }
        }

        List<TicketProperties> list = loadAvailableTickets();

        ticketAdapter = new AboTicketAdapter(list, new AboTicketAdapter.SelectionListener() {
            @Override
            public void onItemSelected() {
                // Enables the next button only while an item is selected, and shows the matching
                // hint or clears it.
                nextButton.setEnabled(ticketAdapter.getSelectedItem() != null);
                refreshHint(AboTicketTimeFragment.this, ticketHint, (TicketProperties) ticketAdapter.getSelectedItem());
            }
        });

        itemList.setAdapter(ticketAdapter);
    }

    /**
     * Keeps an item only when its product-code bit is set in the selection's bits[2]. Example:
     * bits 10 (binary 1010) keeps product code 3 (mask 8) and drops code 2 (mask 4, and 10 & 4 is
     * 0).
     */
    public List<TicketProperties> loadAvailableTickets() {
        final AppConfig config = ConnectorRouter.getTariffManager(getContext());
        final Ticket2 temp = ConnectorRouter.getSelection();
        // Removals below act on the result of clone(), not on the list getItemsByType returned.
        final List<TicketProperties> list = (List<TicketProperties>) config.getItemsByType(2).clone();
        final long bits = temp.bits[2];

        Iterator<TicketProperties> itr = list.iterator();
        while (itr.hasNext()) {
            TicketProperties props = itr.next();
            final long one = 1;
            final long result = one << props.getProductCode();

            if ((result & bits) > 0) {
                continue;
            } else {
                itr.remove();
            }
        }

        return list;
    }

    @Override
    public String getScreenName() {
        return "AboTicketTime";
    }

    /**
     * The title is reduced to a category token, e.g. "Ticket1000 9" picks abo_ticket_1000_9_hint;
     * the checks use exact equals, so their order does not matter. A null item clears the hint.
     */
    public final void setHintText(final TextView hintView, final TicketProperties item) {
        if (item != null) {
            final String category = TicketTypeMapper.getTicketType(item.getTitle());

            int resource = 0;
            if (category.equals("Ticket1000")) {
                resource = R.string.abo_ticket_1000_hint;
            } else if (category.equals("Ticket1000 9")) {
                resource = R.string.abo_ticket_1000_9_hint;
            } else if (category.equals("Ticket2000")) {
                resource = R.string.abo_ticket_2000_hint;
            } else if (category.equals("Ticket2000 9")) {
                resource = R.string.abo_ticket_2000_9_hint;
            }

            final String clip = hintView.getContext().getString(resource);
            hintView.setText(HtmlUtils.fromHtml(clip));

        } else {
            hintView.setText("");
        }
    }

    /**
     * Static helpers forward to the instance so the anonymous listener can call them.
     */
    public static void refreshHint(AboTicketTimeFragment fragment, TextView hint, TicketProperties item) {
        fragment.setHintText(hint, item);
    }

    public static AboTicketAdapter getTicketAdapter(AboTicketTimeFragment fragment) {
        return fragment.ticketAdapter;
    }
}
