/*
 * Shows a four-entry subscription menu whose pages need an access token fetched in the background
 * by TokenFetchTask. The fragment is passed to that task, and its AboResultListener callbacks,
 * onSuccess and onError, handle the result. setupMenu takes each URL from the
 * ServerUrls.WebViewUrls defaults and replaces it with the matching payment config link when the
 * config is enabled and that link is valid. The chosen URLs are bound into the adapter callback.
 * onCreateView builds the menu first; then, depending on "check_abo_feature" and hasAboFeature, it
 * fetches the token, reloads the features and checks again, or shows the disabled dialog.
 * onSuccess stores the token, can set an override URL and header text, and rebuilds the menu. Any
 * tap made without a token shows an error whose dismissal leaves the screen.
 */
package de.norlalin.htd.android.lib.abo;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.kvp.KvpRegion;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.util.PaymentConfig;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.payment.logpay.LogPayManager;
import de.norlalin.htd.android.payment.logpay.ResultHandler;

import java.util.Arrays;

public class AboManagementFragment extends BaseFragment implements AdapterView.OnItemClickListener, AboResultListener {

    public RecyclerView recyclerView = null;
    /**
     * Holds the four labels in display order; onItemClick looks entries up here by position.
     */
    public String[] menuItems;
    /**
     * Null or empty until onSuccess; fetchToken starts a task only while it is empty, so once the
     * token is set, later calls do nothing.
     */
    public String token;
    /**
     * Created in fetchToken and dismissed in onSuccess or onError on the UI thread.
     */
    public Dialog progressDialog;
    public TextView headerView;
    /**
     * Set from the token response's screen text; onCreateView shows it again when it is non-empty.
     */
    public String headerText;

    /**
     * Each call made while the token is still empty creates a new progress dialog and starts a new
     * TokenFetchTask, so calling this twice before a result arrives starts two fetches.
     */
    public final void fetchToken() {
        if (TextUtils.isEmpty(token)) {
            progressDialog = ProgressDialogs.createWorkingDialog(getContext());
            new TokenFetchTask(this).execute();
        }
    }

    public void setupMenu() {

        // All four entries are always shown, whatever the config holds; only their URLs vary.
        menuItems = new String[]{
                getString(R.string.lbl_order_subscribtion),
                getString(R.string.lbl_activate_subscribtion),
                getString(R.string.lbl_subscribtion_overview),
                getString(R.string.lbl_presonal_data),
        };

        final PaymentConfig config = ProcessDataHandler.getOrganisationFeatures().getPaymentConfig();

        // Defaults from ServerUrls.WebViewUrls; onSuccess may call setOverrideUrl before calling
        // setupMenu again, so these getters are read a second time after the token arrives.
        String orderUrl      = ServerUrls.WebViewUrls.getOrderUrl();
        String registerUrl   = ServerUrls.WebViewUrls.getRegisterUrl();
        String profileUrl    = ServerUrls.WebViewUrls.getProfileUrl();
        String subscribesUrl = ServerUrls.WebViewUrls.getSubscriptionsUrl();

        // Config links replace the defaults only when the config is enabled and the individual
        // link is valid; for example, an enabled config with only an order link changes just
        // orderUrl.
        if (config.isEnabled()) {
            if (StringUtils.isValid(config.getOrderLink())) {
                orderUrl = config.getOrderLink();
            }
            if (StringUtils.isValid(config.getRegisterLink())) {
                registerUrl = config.getRegisterLink();
            }
            if (StringUtils.isValid(config.getProfileLink())) {
                profileUrl = config.getProfileLink();
            }
            if (StringUtils.isValid(config.getSubscriptionsLink())) {
                subscribesUrl = config.getSubscriptionsLink();
            }
        }

        // URLs are fixed here at setup. Taps on the adapter use these values; onSuccess rebuilds
        // the menu so links of features loaded meanwhile are picked up.
        final String finalSubscribesUrl = subscribesUrl;
        final String finalProfileUrl = profileUrl;
        final String finalOrderUrl = orderUrl;
        final String finalRegisterUrl = registerUrl;
        // The lambda reads the token field at tap time rather than capturing it, so a token stored
        // after setup is still used.
        MenuAdapter adapter = new MenuAdapter(Arrays.asList(menuItems), 0, itemString -> {
            // Only null is checked here, whereas onItemClick rejects blank tokens too.
            if (token != null) {
                if (itemString.equals(getString(R.string.lbl_order_subscribtion))) {
                    navigateTo(AboWebFragment.newInstanceWithTitle(finalOrderUrl, token, getString(R.string.lbl_order_subscribtion)));
                } else if (itemString.equals(getString(R.string.lbl_activate_subscribtion))) {
                    // Activation opens the registration page (RegisterAboFragment), and gets the token
                    // and register URL passed in.
                    navigateTo(RegisterAboFragment.newInstance(token, finalRegisterUrl));
                } else if (itemString.equals(getString(R.string.lbl_subscribtion_overview))) {
                    navigateTo(AboWebFragment.newInstanceWithTitle(finalSubscribesUrl, token, getString(R.string.lbl_subscribtion_overview)));
                } else if (itemString.equals(getString(R.string.lbl_presonal_data))) {
                    navigateTo(AboWebFragment.newInstanceWithTitle(finalProfileUrl, token, getString(R.string.lbl_presonal_data)));
                }
            } else {
                ErrorDialogs.showError(new ErrorDialogModel.ErrorDialogBuilder()
                        .setContext(getActivity())
                        .setSubMessage("ABOToken")
                        .setTitle(getString(R.string.err_msg_please_try_later))
                        .setListener(new DefaultDialogListener() {
                            @Override
                            public void onDismiss() {
                                final SystemListener listener = getSystemListener();
                                if (listener != null) {
                                   listener.onBackPressed();
                                }
                            }
                        })
                        .build());
            }
        });

        recyclerView.setAdapter(adapter);
    }

    /**
     * Used when the abo feature is still missing after the features are reloaded; dismissing the
     * dialog goes back if a SystemListener exists.
     */
    public final void showBackDialog() {
        ErrorDialogs.showAboDisabled(getActivity(), new DefaultDialogListener() {
            @Override
            public void onDismiss() {
                final SystemListener listener = getSystemListener();
                if (listener != null) {
                    listener.onBackPressed();
                }
            }
        });
    }

    /**
     * Needs headerView, so it may run only after onCreateView has found it.
     */
    public final void showHeader() {
        headerView.setText(headerText);
        headerView.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.frag_dt_abo_management, container, false);

        recyclerView = view.findViewById(R.id.main_listview);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));

        headerView = view.findViewById(R.id.abo_header);

        // The menu is built before the token exists, so it shows at once; taps made before
        // onSuccess reach the no-token error.
        setupMenu();

        if (!TextUtils.isEmpty(headerText)) {
            showHeader();
        }

        final Bundle args = getArguments();
        if (args != null && args.containsKey("check_abo_feature")) {
            // If the feature is already known, the token is fetched directly; otherwise the
            // features are synced first.
            if (ProcessDataHandler.getOrganisationFeatures().hasAboFeature()) {
                fetchToken();
            } else {
                // sync organization config, then check again
                LogPayManager.getInstance().loadOrganisationFeatures(getContext(), new ResultHandler<Boolean>() {
                    @Override
                    public void onResult(Boolean result) {
                        // Stops here when the fragment is detached, because fetchToken and the
                        // dialog both need the fragment's context and activity.
                        if (!isAdded()) {
                            return;
                        }
                        if (ProcessDataHandler.getOrganisationFeatures().hasAboFeature()) {
                            fetchToken();
                        } else {
                            showBackDialog();
                        }
                    }
                });
            }
        } else {
            // Without the argument, no feature check is done and the token is requested straight
            // away.
            fetchToken();
        }

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Blank or null tokens are rejected before the menu item is looked at.
        if (StringUtils.isBlank(token)) {
            ErrorDialogs.showError(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setSubMessage("ABOToken")
                    .setTitle(getString(R.string.err_msg_please_try_later))
                    .setListener(new DefaultDialogListener() {
                        @Override
                        public void onDismiss() {
                            final SystemListener listener = getSystemListener();
                            if (null != listener) {
                                listener.onBackPressed();
                            }
                        }
                    })
                    .build());
            return;
        }

        String itemString = menuItems[position];

        // Unlike the adapter callback, this path reads the URLs from ServerUrls.WebViewUrls at
        // click time and does not use the config links.
        if (itemString.equals(getString(R.string.lbl_order_subscribtion))) {
            navigateTo(AboWebFragment.newInstanceWithTitle(ServerUrls.WebViewUrls.getOrderUrl(), token, getString(R.string.lbl_order_subscribtion)));
        } else if (itemString.equals(getString(R.string.lbl_activate_subscribtion))) {
            navigateTo(RegisterAboFragment.newInstance(token, ServerUrls.WebViewUrls.getRegisterUrl()));
        } else if (itemString.equals(getString(R.string.lbl_subscribtion_overview))) {
            navigateTo(AboWebFragment.newInstanceWithTitle(ServerUrls.WebViewUrls.getSubscriptionsUrl(), token, getString(R.string.lbl_subscribtion_overview)));
        } else if (itemString.equals(getString(R.string.lbl_presonal_data))) {
            navigateTo(AboWebFragment.newInstanceWithTitle(ServerUrls.WebViewUrls.getProfileUrl(), token, getString(R.string.lbl_presonal_data)));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title resource depends on the same region check as elsewhere in this package.
        setHeaderTitle(getString(KvpRegion.isKvpId( 57L ) ? R.string.title_abo_management_dsw21 : R.string.title_abo_management));
    }

    @Override
    public void onSuccess(final TokenResponse response) {
        // The token is stored before the isAdded check, so it is kept even if the view is gone,
        // and a later fetchToken call then does nothing.
        token = response.getToken();

        if (!StringUtils.isBlank(response.getAboUrl())) {
            // The override is set only for a non-blank URL; an empty value leaves the current URLs
            // as they are.
            ServerUrls.WebViewUrls.setOverrideUrl(response.getAboUrl());
        }

        // All view work and the dialog dismissal are posted with runOnUiThread, and are skipped
        // when the fragment is no longer added.
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(response.getScreenText())) {
                        headerText = response.getScreenText();
                        showHeader();
                    }
                    // Rebuilding re-reads the default URLs, which may now reflect the override set
                    // above.
                    setupMenu();
                    // Dismisses the dialog created in fetchToken.
                    progressDialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onError(final String message) {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is closed before the error dialog opens, and dismissing
                    // the error goes back if a SystemListener exists.
                    progressDialog.dismiss();
                    ErrorDialogs.showError(new ErrorDialogModel.ErrorDialogBuilder()
                            .setContext(getActivity())
                            .setSubMessage("AboToken")
                            .setTitle(message)
                            .setMessage(getString(R.string.err_msg_please_try_later))
                            .setListener(new DefaultDialogListener() {
                                @Override
                                public void onDismiss() {
                                    final SystemListener listener = getSystemListener();
                                    if (null != listener) {
                                        listener.onBackPressed();
                                    }
                                }
                            })
                            .build());
                }
            });
        }
    }

    @Override
    public String getScreenName() {
        return "AboManagement";
    }
}
