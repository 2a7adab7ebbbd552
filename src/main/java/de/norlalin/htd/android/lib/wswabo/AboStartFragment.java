/*
 * Starts the new-subscription flow with an info screen whose next button builds the first
 * ticket-parameter step from the configured abo items and navigates to it. buildTicketArguments
 * resets the shared selection held by ConnectorRouter to a fresh WSW abo ticket and serializes it
 * into that step's arguments, so later steps start from this state.
 */
package de.norlalin.htd.android.lib.wswabo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.ThemeStyler;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2ListItem;
import de.norlalin.htd.android.lib.ui.span.LinkSpan;
import de.norlalin.htd.android.lib.ui.view.branded.BrandedTextView;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.HtmlUtils;
import de.norlalin.htd.android.lib.util.param.TextParams;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.ConnectorRouter;

import java.util.ArrayList;

public class AboStartFragment extends AboBaseFragment {

    /**
     * Stores the flag under "changeFlow"; nothing in this class reads it back.
     */
    public static AboStartFragment newInstance(final boolean changeFlow) {
        final Bundle args = new Bundle();
        args.putBoolean("changeFlow", changeFlow);

        final AboStartFragment instance = new AboStartFragment();
        instance.setArguments(args);
        return instance;
    }

    public static Navigator getNavigationListener(final AboStartFragment fragment) {
        return fragment.getNavigationListener();
    }

    /**
     * Only the first configured abo item is used; with an empty list the button does nothing.
     */
    public final void openTicketSelection() {
        AppConfig config = AppConfig.getInstance(getContext());
        final ArrayList<Screen2ListItem> items = config.getScreenAboItems();

        if (!items.isEmpty()) {
            final Screen2ListItem firstAboItem = items.get(0);
            final Bundle args = buildTicketArguments(firstAboItem);
            final BaseFragment step = ParamSelector.createStep(args, null);

            navigateTo(step);
        }
    }

    @Override
    @NonNull
    public View onCreateView(final LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.frag_wsw_new_abo_start, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setHeaderTitle(getString(R.string.abo_screens_title));
    }

    @Override
    public void onViewCreated(final @NonNull View view, final @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View nextButton = view.findViewById(R.id.button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openTicketSelection();
            }
        });

        // Only the clickable part given as title is highlighted; clicking it opens the info URL
        // through the navigation listener, and does nothing when there is none.
        HtmlUtils.applyHighlight((BrandedTextView) view.findViewById(R.id.wsw_abo_info_text), new TextParams.Builder()
                .setTitle(getString(R.string.wsw_abo_info_clickable_part))
                .setText(HtmlUtils.fromHtml(view.getContext().getString(R.string.wsw_abo_info_text)))
                .setTextColor(ThemeStyler.getButtonColor(this.getContext()))
                .setSpan(new LinkSpan.LinkClickListener() {
                    @Override
                    public void onLinkClicked(String link) {
                       final Navigator listener = getNavigationListener(AboStartFragment.this);
                        if (null != listener) {
                            listener.openUrl(getString(R.string.wsw_abo_info_url));
                        }
                    }
                })
                .build());
    }

    @Override
    public String getScreenName() {
        return "AboStartFragment";
    }

    /**
     * Replaces the shared selection with a new Ticket2 before filling it, so any earlier choice is
     * discarded.
     */
    public final Bundle buildTicketArguments(final Screen2ListItem node) {
        int[] nextParams = node.getNextParams();
        ConnectorRouter.setSelection(new Ticket2());
        final Ticket2 temp = ConnectorRouter.getSelection();
        temp.setTypes(nextParams);
        temp.setQuantity(node.getAcceptAgbTyp());
        temp.setKind(Ticket2.TicketKind.WSW_ABO);

        // Applies filter entries 0 through 5, six in all, so node.getFilter() must hold at least
        // six values.
        for (int idx = 0; idx <= 5; idx++) {
            temp.filterParam(idx, node.getFilter()[idx]);
        }

        // skip the first parameter if the selection already holds it
        int[] nextStack = new int[nextParams.length - 1];
        if (temp.hasValue(nextParams[0])) {
            System.arraycopy(nextParams, 1, nextStack, 0, nextParams.length - 1);
            nextParams = nextStack;
        }

        // The bundle carries the remaining parameters, the serialized selection and the abo flag
        // set to true.
        return TicketArguments.toBundle(new TicketArguments.Builder().setNextParams(nextParams).setCurrTicket(ConnectorRouter.getSelection().serialize()).setAbo(true).build());
    }
}
