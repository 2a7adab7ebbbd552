/*
 * Area step of the new-subscription flow. The shared selection may first be replaced by a ticket
 * string from the arguments. The type-1 tariff items are then filtered by the bitmask in selection
 * bits[1] and listed. Next writes the chosen item's category into the selection through
 * selectItem, which opens the following picker step. A Ticket1000 or Ticket2000 image is shown
 * according to the selection's texts[2].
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
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.ui.span.LinkSpan;
import de.norlalin.htd.android.lib.ui.view.branded.BrandedTextView;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.HtmlUtils;
import de.norlalin.htd.android.lib.util.TicketProperties;
import de.norlalin.htd.android.lib.util.param.TextParams;
import de.norlalin.htd.android.lib.ConnectorRouter;

import java.util.Iterator;
import java.util.List;

public class AboTicketAreaFragment extends AboBaseFragment {

    /**
     * Created in onViewCreated. The Next handler and the selection listener read it, and both only
     * run after the view is built.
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
                // With no item selected the cast passes null, and selectItem then does nothing.
                selectItem((TicketProperties) adapter.getSelectedItem(), 1);
            }
        });

        Ticket2 ticket2 = ConnectorRouter.getSelection();
        // Read from the selection as it stands before the arguments below are parsed into it.
        String dates = ticket2.texts[2];

        ((TextView) view.findViewById(R.id.title)).setText(R.string.abo_title_area);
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

        final View ticket1000Image = view.findViewById(R.id.image_ticket1000);
        final View ticket2000Image = view.findViewById(R.id.image_ticket2000);
        // A plain substring test. If neither name occurs, both images keep their layout
        // visibility.
        if (dates.contains("Ticket1000")) {
            ticket1000Image.setVisibility(View.VISIBLE);
            ticket2000Image.setVisibility(View.GONE);
        } else if (dates.contains("Ticket2000")) {
            ticket2000Image.setVisibility(View.VISIBLE);
            ticket1000Image.setVisibility(View.GONE);
        }

        RecyclerView recyclerView = view.findViewById(R.id.items_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        Bundle args = getArguments();
        // Parsing happens before getEnabledItems, so the filter uses the bits from the passed
        // ticket.
        if (args != null) {
            TicketArguments arguments = TicketArguments.fromBundle(args);
            String currTicket = arguments.getCurrTicket();
            if (currTicket != null) {
                ConnectorRouter.getSelection().parseFrom(currTicket);
            }
        }
        List<TicketProperties> items = getEnabledItems();

        adapter = new AboTicketAdapter(items, new AboTicketAdapter.SelectionListener() {
            @Override
            public void onItemSelected() {
                // Next is enabled only while an item is selected.
                nextButton.setEnabled(adapter.getSelectedItem() != null);
            }
        });
        recyclerView.setAdapter(adapter);

    }

    /**
     * Works on a clone so that removing items leaves the tariff manager's own list unchanged.
     */
    public List<TicketProperties> getEnabledItems() {
        AppConfig tariffManager = ConnectorRouter.getTariffManager(getContext());
        Ticket2 selection = ConnectorRouter.getSelection();
        List<TicketProperties> items = (List<TicketProperties>) tariffManager.getItemsByType(1).clone();
        long state = selection.bits[1];
        Iterator<TicketProperties> iterator = items.iterator();
        while (iterator.hasNext()) {
            TicketProperties item = iterator.next();
            // Keeps an item only if the bit for its product code is set in bits[1]. For example,
            // with state 10 (binary 1010), codes 1 and 3 stay, while code 0 gives 10 & 1 = 0 and
            // is removed.
            if ((state & (1L << item.getProductCode())) <= 0) {
                iterator.remove();
            }
        }
        return items;
    }

    @Override
    public String getScreenName() {
        return "AboTicketArea";
    }
}
