/*
 * Builds a list menu of subscription web pages whose entries come only from the links present in
 * the organisation's payment config, and opens the tapped page in AboWebFragment with the stored
 * access token. onCreateView sets up the RecyclerView first, because populateMenu sets its adapter
 * on that view. When the arguments carry "check_abo_feature", the organisation features are
 * reloaded asynchronously, and the menu is built only if valid payment data exists; otherwise a
 * disabled dialog leaves the screen when it is dismissed. Taps reach the adapter callback, which
 * maps the label back to its link; onItemClick does the same by looking up menuItems by position.
 */
package de.norlalin.htd.android.lib.abo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.api.oauth.Token;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.kvp.KvpRegion;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.PaymentConfig;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.payment.logpay.LogPayManager;
import de.norlalin.htd.android.payment.logpay.ResultHandler;

import java.util.ArrayList;
import java.util.List;

public class AboDTManagementFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public RecyclerView recyclerView = null;
    /**
     * Labels in the same order as the adapter's list; onItemClick indexes into it by position, so
     * populateMenu must have filled it before any click.
     */
    public String[] menuItems;

    public void populateMenu() {

        final List<String> items = new ArrayList<>();
        final PaymentConfig config = ProcessDataHandler.getOrganisationFeatures().getPaymentConfig();

        // Each entry is added only when its link is valid, always in the order manage, order,
        // personal data, link, so positions shift when a link is missing; for example, with no
        // subscriptions link the order entry sits at index 0.
        if (StringUtils.isValid(config.getSubscriptionsLink())) {
            items.add(getString(R.string.lbl_dt_abo_manage_subscription));
        }
        // Stays "" when there is no order link; items.indexOf then finds no order entry and yields
        // -1, unless some other label is itself empty.
        String orderLabel = "";
        if (StringUtils.isValid(config.getOrderLink())) {
            // The order label text depends on the region check; the link used is the same either
            // way.
            orderLabel = getString( KvpRegion.isKvpId( 57L ) ? R.string.lbl_dt_abo_order_subscription_dsw_21 : R.string.lbl_dt_abo_order_subscription );
            items.add(orderLabel);
        }
        if (StringUtils.isValid(config.getProfileLink())) {
            items.add(getString(R.string.lbl_dt_abo_personal_data));
        }
        if (StringUtils.isValid(config.getRegisterLink())) {
            items.add(getString(R.string.lbl_dt_abo_link_subscription));
        }

        menuItems = new String[items.size()];
        items.toArray(menuItems);

        // Effectively final copy of orderLabel so the lambda can capture it, since orderLabel is
        // reassigned above.
        final String lblOrder = orderLabel;
        // The second argument is the index of the order entry in items, or -1 when it is absent.
        MenuAdapter adapter = new MenuAdapter(items, items.indexOf(orderLabel), item -> {
            Token mToken = AppPrefs.getStoredToken();

            // Without a stored token, the tap does nothing.
            if (mToken != null) {

                final String token = mToken.getAccessToken();
                // The tapped label is compared with each resource string to pick its link; a label
                // that matches none gives an empty URL.
                final String url =
                        item.equals(getString(R.string.lbl_dt_abo_manage_subscription)) ? config.getSubscriptionsLink() :
                                item.equals(getString(R.string.lbl_dt_abo_personal_data)) ? config.getProfileLink() :
                                        item.equals(getString(R.string.lbl_dt_abo_link_subscription)) ? config.getRegisterLink() :
                                                item.equals(lblOrder) ? config.getOrderLink() :
                                                        "";

                navigateTo(AboWebFragment.newInstanceWithTitle(url, token, item));
            }
        });

        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.frag_dt_abo_management, container, false);

        recyclerView = view.findViewById(R.id.main_listview);
        // The layout manager and divider must be set before the adapter is attached in
        // populateMenu.
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));

        final Bundle args = getArguments();
        if (args != null && args.containsKey("check_abo_feature")) {

            // The menu stays empty until this callback runs.
            LogPayManager.getInstance().loadOrganisationFeatures(getContext(), new ResultHandler<Boolean>() {
                @Override
                public void onResult(Boolean result) {
                    // The answer can arrive after the user has left the screen.
                    if (!isAdded()) {
                        return;
                    }
                    // The decision rests on hasValidPaymentData after the reload, not on the
                    // Boolean passed to onResult.
                    if (LogPayManager.getInstance().hasValidPaymentData()) {
                        populateMenu();
                    } else {
                        ErrorDialogs.showAboDisabled(getActivity(), new DefaultDialogListener() {
                            @Override
                            public void onDismiss() {
                                // Dismissing the dialog goes back only when a SystemListener is
                                // available; otherwise the user stays on the empty screen.
                                final SystemListener activity = getSystemListener();
                                if (activity != null) {
                                    activity.onBackPressed();
                                }
                            }
                        });
                    }
                }
            });

        } else {
            // Without the argument, the menu is built from the features already held by
            // ProcessDataHandler.
            populateMenu();
        }

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The position is used directly as an index into menuItems, so it must lie within the
        // entries that populateMenu built.
        String itemString = menuItems[position];

        String mToken = null;
        Token token = AppPrefs.getStoredToken();
        if (token != null) {
            mToken = token.getAccessToken();
            final PaymentConfig config = ProcessDataHandler.getOrganisationFeatures().getPaymentConfig();
            // The config is read again at click time, so the link reflects the features held when
            // the tap happens.
            final String url =
                    itemString.equals(getString(R.string.lbl_dt_abo_manage_subscription)) ? config.getSubscriptionsLink() :
                            itemString.equals(getString(R.string.lbl_dt_abo_personal_data)) ? config.getProfileLink() :
                                    itemString.equals(getString(R.string.lbl_dt_abo_link_subscription)) ? config.getRegisterLink() :
                                            itemString.equals(getString(R.string.lbl_dt_abo_order_subscription)) ? config.getOrderLink() :
                                                    "";
            navigateTo(AboWebFragment.newInstanceWithTitle(url, mToken, itemString));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so the title is restored after returning from a pushed page.
        setHeaderTitle(getString(R.string.title_dt_abo_management));
    }

    @Override
    public String getScreenName() {
        return "AboDTManagement";
    }
}
