/*
 * Shows the subscription management menu and routes each entry to its flow, based on a contract
 * status fetched from the backend. On creation it loads organisation features, then leaves the
 * screen if the device is not registered, opens the login if the user is not logged in, or
 * otherwise requests the contract status. Network results arrive in onResult, which stores the
 * status in contractStatus, pushes it into the adapter and may show a transfer-rejected message.
 * The click handler reads that stored status for every entry except the ticket view, so those
 * entries rely on a status request having succeeded first.
 */
package de.norlalin.htd.android.lib.wswabo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.TicketDetailFragment;
import de.norlalin.htd.android.lib.api.oauth.LoginWebFragment;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.Ticket2;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginArguments;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.ErrorResponse;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.util.CredentialStore;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.payment.logpay.LogPayManager;
import de.norlalin.htd.android.payment.logpay.ResultHandler;

import java.util.ArrayList;

/**
 * Menu to manage the Abo.
 */
public class AboMenuFragment extends BaseFragment implements DownloadCallback {

    /**
     * Menu labels in display order; clicks are matched by label text, so the order can change
     * without touching the click handler.
     */
    public final ArrayList<String> menuItems   = new ArrayList<>();
    /**
     * Null until a network result arrives without error; onResult then overwrites it with
     * ProcessDataHandler.getAboStatus() for either process.
     */
    public        AboStatusContractResponse contractStatus;
    public        AboMenuAdapter  adapter;
    public        ListView        listView;

    /**
     * Called once from onCreate, so the list is filled before onViewCreated hands it to the
     * adapter.
     */
    public final void addMenuItems() {
        menuItems.add(getString(R.string.lbl_show_my_tickets));
        menuItems.add(getString(R.string.lbl_new_abo));
        menuItems.add(getString(R.string.lbl_transfer_abo));
        menuItems.add(getString(R.string.lbl_change_abo));
        menuItems.add(getString(R.string.lbl_cancel_abo));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Boolean result is not read; the callback only marks the point at which registration
        // and login are checked.
        LogPayManager.getInstance().loadOrganisationFeatures(getContext(), new ResultHandler<Boolean>() {
            @Override
            public void onResult(final Boolean result) {
                // Unregistered devices get an error dialog and leave the screen once it is
                // dismissed.
                if (!ProcessDataHandler.getRegistrationState().isRegistered()) {
                    ErrorDialogs.showErrorResource(getActivity(), R.string.msg_feature_not_available, new DefaultDialogListener() {
                        @Override
                        public void onDismiss() {
                            final SystemListener host = getHostActivity(AboMenuFragment.this);
                            if (null != host) {
                                host.onBackPressed();
                            }
                        }
                    });
                } else if (!isUserLoggedIn(AboMenuFragment.this)) {
                    LoginArguments arguments = new LoginArguments.Builder()
                            .setMessage(getString(R.string.msg_login_with_pin))
                            .setNavTo("back")
                            .build();

                    // Only a logged-in user reaches the status request; otherwise the login screen
                    // opens instead and no status is requested here.
                    openFragmentWithFlag(AboMenuFragment.this, LoginWebFragment.Companion.newInstance(arguments), true);
                } else {
                    startContractStatusRequest(AboMenuFragment.this);
                }
            }
        });

        // Runs right after the feature load is started, without waiting for its callback.
        addMenuItems();
    }

    /**
     * Shows the backend message only when the status is TRANSFER_REJECTED and the message is
     * valid; contractStatus and its status must be non-null, which onResult checks before calling
     * this.
     */
    public final void showTransferRejected() {
        final String status = contractStatus.getSubscriptionStatus();
        if (status.equals("TRANSFER_REJECTED")) {
            String message = contractStatus.getMessage();
            if (StringUtils.isValid(message)) {
                showMessage(message);
            }
        }
    }

    public final void showMessage(final String message) {
        InfoDialogs.showInfoWithAction(getContext(), message, null);
    }

    @Override
    @NonNull
    public View onCreateView(final LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.frag_wsw_abo_management, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setHeaderTitle(getString(R.string.lbl_abo));
    }

    @Override
    public void onViewCreated(final @NonNull View view, final @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.listView = (ListView)findViewOf(R.id.main_listview);

        setupMenu();
    }

    public void setupMenu() {
        // The adapter gets the menuItems list itself, so the items must already be added when this
        // runs.
        this.adapter = new AboMenuAdapter(getContext(), this.menuItems);
        this.listView.setAdapter(this.adapter);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                // Matching by label text rather than by position keeps each entry tied to its
                // action whatever the list order.
                final String selected = menuItems.get(position);

                if (getString(R.string.lbl_show_my_tickets).equals(selected)) {
                    startSubscriptionTicketRequest(AboMenuFragment.this);

                } else {
                    // Every branch below relies on contractStatus having already been set by
                    // onResult.
                    final String subscriptionStatus = getContractStatus(AboMenuFragment.this).getSubscriptionStatus();

                    if (getString(R.string.lbl_new_abo).equals(selected)) {

                        // The new-abo flow is blocked only when the status is NEXT_MONTH_DISABLED
                        // and DateUtil.isWithinTwoMonths() is false; the backend message is shown
                        // instead.
                        if (subscriptionStatus.equals("NEXT_MONTH_DISABLED") && !DateUtil.isWithinTwoMonths()) {
                            showErrorMessage(AboMenuFragment.this, getContractStatus(AboMenuFragment.this).getMessage());

                        } else {
                            openNewAboFragment(AboMenuFragment.this, new AboStartFragment());
                        }

                    } else if (getString(R.string.lbl_transfer_abo).equals(selected)) {

                        // a transfer that was already requested shows the pending screen
                        Fragment next;
                        if (StringUtils.isValid(subscriptionStatus) && subscriptionStatus.equals("TRANSFER_REQUESTED")) {
                            next = new AboTransferPendingFragment();
                        } else {
                            next = new AboTransferFragment();
                        }
                        openTransferFragment(AboMenuFragment.this, next);

                    } else if (getString(R.string.lbl_cancel_abo).equals(selected)) {
                        // The contract's ticket type is reduced to a category token, e.g. a type
                        // containing "Ticket1000 9" gives "Ticket1000 9", which is handed to the
                        // cancel screen.
                        final String token = TicketTypeMapper.getTicketType(getContractStatus(AboMenuFragment.this).getTicketType());
                        final AboCancelFragment cancel = AboCancelFragment.createWithTicketName(token);
                        openCancelFragment(AboMenuFragment.this, cancel);

                    } else if (getString(R.string.lbl_change_abo).equals(selected)) {

                        // CHANGE_DISABLED blocks the change flow and shows the backend message;
                        // otherwise the cancel screen is reused with its second argument true.
                        if (subscriptionStatus.equals("CHANGE_DISABLED")) {
                            showErrorMessage(AboMenuFragment.this, getContractStatus(AboMenuFragment.this).getMessage());

                        } else {
                            final String token = TicketTypeMapper.getTicketType(getContractStatus(AboMenuFragment.this).getTicketType());
                            final AboCancelFragment fragment = AboCancelFragment.createInstance(token, true);
                            openChangeFragment(AboMenuFragment.this, fragment);
                        }
                    }
                }
            }
        });

        // When the view is recreated after the status has already arrived, the adapter is filled
        // here, because onResult does not run again for it.
        if (null != contractStatus) {
            adapter.setStatusResponse(this.contractStatus);
        }
    }

    /**
     * The result comes back through onResult with this process name, since this fragment is set as
     * the request's session.
     */
    public final void requestContractStatus() {

        RequestLauncher.launch(new NetworkRequest.NetworkRequestBuilder()
                .setSession(this)
                .setProcessName("abo.GetAboContractStatusProcess")
                .setClientId(CredentialStore.getStoredPin())
                .build());
    }

    @Override
    public void onResult(final String process) {
        // The taken error response decides between the success and error branches for whichever
        // process finished.
        final ErrorResponse error = ProcessDataHandler.takeErrorResponse();

        if (error == null) {
            // Set for both processes, so a subscription ticket load also refreshes the stored
            // status.
            contractStatus = ProcessDataHandler.getAboStatus();

            if (process.equals("abo.GetAboContractStatusProcess")) {
                final String subscriptionStatus = contractStatus.getSubscriptionStatus();

                // A missing or invalid subscription status counts as a failure: an error dialog is
                // shown and the screen is left when it closes.
                if (StringUtils.isValid(subscriptionStatus)) {
                    adapter.setStatusResponse(contractStatus);
                    showTransferRejected();
                } else {
                    ErrorDialogs.showErrorResource(getContext(), R.string.err_abo_status_error, new DefaultDialogListener() {
                        @Override
                        public void onDismiss() {
                            // Both helpers return getSystemListener(), so this null check covers
                            // the call on the next line.
                            final SystemListener back = getContextActivity(AboMenuFragment.this);
                            if (null != back) {
                                getBackActivity(AboMenuFragment.this).onBackPressed();
                            }
                        }
                    });
                }
            } else if (process.equals("abo.LoadSubscriptionTicketProcess")) {

                    // After the backend load the ticket is looked up in the local database by the
                    // abo ticket ID; if it is still absent, nothing is opened.
                    String aboTicketId = contractStatus.getWswAboTicketId();
                    Ticket2 ticket = HandyTicketDatabase.getInstance(getContext()).getTicketByTicketId(aboTicketId);

                    if (null != ticket) {
                        openTicket(ticket);
                    }
            }
        } else {
            // Any error shows its message as title and the process name as sub-message, and leaves
            // the screen on dismiss.
            ErrorDialogModel model = new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getContext())
                    .setTitle(error.getMessage())
                    .setSubMessage(process).setListener(new DefaultDialogListener() {
                        @Override
                        public void onDismiss() {
                            SystemListener host = getErrorActivity(AboMenuFragment.this);
                            if (null != host) {
                                host.onBackPressed();
                            }
                        }
                    }).build();

            ErrorDialogs.showError(model);
        }
    }

    public final void requestSubscriptionTicket() {

        // open the locally stored abo ticket, otherwise load it from the backend
        Ticket2 ticket2 = null;
        // The database is only consulted when the status reports a present abo ticket; the ID is
        // read from ProcessDataHandler's status rather than the field.
        if (contractStatus.isAboTicketPresent()) {
            String wswAboTicketId = ProcessDataHandler.getAboStatus().getWswAboTicketId();
            HandyTicketDatabase db = HandyTicketDatabase.getInstance(getContext());
            ticket2 = db.getTicketByTicketId(wswAboTicketId);
        }

        if (null != ticket2) {
            openTicket(ticket2);

        } else {
            RequestLauncher.launch(new NetworkRequest.NetworkRequestBuilder()
                    .setSession(this)
                    .setProcessName("abo.LoadSubscriptionTicketProcess")
                    .setClientId(CredentialStore.getStoredPin())
                    .build());
        }
    }

    /**
     * The ticket is passed to the detail screen directly and also by its ID under "ticketID" in
     * the arguments.
     */
    public final void openTicket(final Ticket2 ticket2) {

        TicketDetailFragment fragment = new TicketDetailFragment();
        fragment.setTicket(ticket2);

        Bundle args = new Bundle();
        args.putString("ticketID", ticket2.getTicketId());
        fragment.setArguments(args);

        navigateTo(fragment);
    }

    /**
     * Static helpers from here to getErrorActivity forward to the given fragment's own methods or
     * fields; the anonymous listeners above call them with AboMenuFragment.this.
     */
    public static void openCancelFragment(AboMenuFragment menu, Fragment fragment) {
        menu.navigateTo(fragment);
    }

    public static void openFragmentWithFlag(AboMenuFragment menu, Fragment fragment, boolean navBack) {
        menu.openFragment(fragment, navBack);
    }

    public static void openNewAboFragment(AboMenuFragment menu, Fragment fragment) {
        menu.navigateTo(fragment);
    }

    public static void openTransferFragment(AboMenuFragment menu, Fragment fragment) {
        menu.navigateTo(fragment);
    }

    public static void openChangeFragment(AboMenuFragment menu, Fragment fragment) {
        menu.navigateTo(fragment);
    }

    public static void showErrorMessage(AboMenuFragment menu, String msg) {
        menu.showMessage(msg);
    }

    public static AboStatusContractResponse getContractStatus(AboMenuFragment menu) {
        return menu.contractStatus;
    }

    public static boolean isUserLoggedIn(AboMenuFragment menu) {
        return menu.isLoggedIn();
    }

    public static SystemListener getHostActivity(AboMenuFragment menu) {
        return menu.getSystemListener();
    }

    public static void startSubscriptionTicketRequest(AboMenuFragment menu) {
        menu.requestSubscriptionTicket();
    }

    public static ArrayList getMenuItems(AboMenuFragment menu) {
        return menu.menuItems;
    }

    public static SystemListener getContextActivity(AboMenuFragment menu) {
        return menu.getSystemListener();
    }

    public static SystemListener getBackActivity(AboMenuFragment menu) {
        return menu.getSystemListener();
    }

    public static void startContractStatusRequest(AboMenuFragment menu) {
        menu.requestContractStatus();
    }

    public static SystemListener getErrorActivity(AboMenuFragment menu) {
        return menu.getSystemListener();
    }

    @Override
    public String getScreenName() {
        return "WSWAboMenu";
    }
}
