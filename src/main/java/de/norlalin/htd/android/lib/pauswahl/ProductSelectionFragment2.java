/*
 * Shows the first product menu and routes a tap to the next screen: to a sub-list when the item
 * refers to several products, or straight into the tariff steps for a single one.
 * onActivityCreated loads the menu model, and onResume checks the stored tariff version first. It
 * may delete the stored tariff and switch to a fresh one, whose callback, onAction, rebuilds the
 * list. The YoungTicketPLUS product is gated by login and an entitlement status request; onResult
 * receives the answer and handleEntitlementStatus chooses the dialog or the next screen for each
 * status.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.UploadEntitlementFragment;
import de.norlalin.htd.android.lib.cibo.CheckInManager;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.Message;
import de.norlalin.htd.android.lib.dialog.CommonDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.MessageDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.pauswahl.adapter.MenuAdapter;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2ListItem;
import de.norlalin.htd.android.lib.pauswahl.obj.ScreenItem;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.util.ActionCallback;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.CredentialStore;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TariffSwitcher;
import de.norlalin.htd.android.lib.util.VerbundHolder;
import de.norlalin.htd.android.payment.logpay.LogPayManager;
import de.norlalin.htd.android.payment.logpay.ResultHandler;

/**
 * The <b>product selection</b> fragment (glossary).
 */
public class ProductSelectionFragment2 extends BaseFragment implements AdapterView.OnItemClickListener, ActionCallback, DownloadCallback {

    /**
     * Stays false until the LogPay organisation features callback has run once. After that,
     * populateList no longer requests the features.
     */
    private boolean dismissOnResume = false;

    public ListView listView = null;
    /**
     * Filled in onActivityCreated. populateList and onItemClick both index into its items.
     */
    public Screen menuModel = null;

    public final void populateList() {

        // The features request runs only while the flag is false and the feature is not yet
        // enabled. The rest of the method still builds the list now, so the list is built a second
        // time when the callback arrives.
        if (!dismissOnResume && !LogPayManager.getInstance().isFeatureEnabled()) {
            LogPayManager.getInstance().loadOrganisationFeatures(getContext(), new ResultHandler<Boolean>() {
                @Override
                public void onResult(Boolean status) {
                    dismissOnResume = true;
                    // isAdded guards against rebuilding after the fragment has left its activity,
                    // since the callback can arrive later.
                    if (isAdded()) populateList();
                }
            });
        }

        MenuAdapter<ScreenItem> adapter = new MenuAdapter<ScreenItem>(getActivity(), menuModel.getItems(), R.layout.menu_row);
        listView.setAdapter(adapter);

        if (ProcessDataHandler.getOrganisationFeatures().isCiboEnabled() && CheckInManager.instance.isAvailable()) {
            addCiboHeader(listView);
        }

        setHeaderTitle(AppConfig.getInstance(getActivity()).getConfigName());

        // A non-blank text-before-buy from the app config is shown as a notice each time the list is
        // populated.
        String noticeMessage = AppPrefs.getTextBeforeBuy(getActivity());
        if (!StringUtils.isBlank(noticeMessage)) {
            MessageDialogs.showNoticeDialog(getActivity(), noticeMessage);
        }

        if (LogPayManager.getInstance().hasValidPaymentData()) {
            addAboHeader(listView, true);
        }

        if (LogPayManager.getInstance().isConfigured()) {
            addFlexHeader(listView);
        }

    }

    /**
     * Linear search for an exact title match. Returns -1 when no menu item has that title.
     */
    public final int findYoungTicketIndex() {
        for (int i = 0; i < menuModel.getItems().size(); i++) {
            if (menuModel.getItems().get(i).getTitle().equals("YoungTicketPLUS")) {
                return i;
            }
        }
        return -1;
    }

    public final void openYoungTicketTariff() {
        // Expects the menu to contain a YoungTicketPLUS item. Its first screen-2 reference is
        // one-based, so a reference of 3 selects getScreen2Items().get(2).
        int kvp = menuModel.getItems().get(findYoungTicketIndex()).getRefEntriesScreen2()[0];
        Screen2ListItem item = AppConfig.getInstance(getActivity()).getScreen2Items().get(kvp - 1);
        openTariff(item);
    }

    /**
     * Builds the entitlement payload from the verbund id, the REG_MOB preference ("" when unset)
     * and the fixed ticket type, e.g.
     * "<kvp>…</kvp><user>…</user><ticketType>YoungTicketPLUS</ticketType>".
     */
    public final String buildEntitlementRequest() {
        SharedPreferences sp = AppPrefs.getPreferences();
        String value = sp.getString("REG_MOB", "");
        return "<kvp>" + VerbundHolder.getVerbundId() + "</kvp><user>" + value + "</user>" +
                "<ticketType>" + "YoungTicketPLUS" + "</ticketType>";
    }

    public final void deleteEntitlement() {
        String params = buildEntitlementRequest();
        String mobil = CredentialStore.getStoredPin();
        // The stored PIN is sent as the client id. The answer arrives in onResult under
        // "web.DeleteEntitlementProcess".
        RequestLauncher.launch(new NetworkRequest.NetworkRequestBuilder()
                .setSession(this)
                .setProcessName("web.DeleteEntitlementProcess")
                .setPayload(params)
                .setClientId(mobil)
                .build());
    }

    public ProductSelectionFragment2() {}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppConfig appConfig = AppConfig.getInstance(getActivity());
        menuModel = appConfig.getScreen1();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.frag_list, container, false);

        listView = (ListView) rootView.findViewById(R.id.main_listview);
        listView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Rows tagged 12, 16 or 11 are ignored here and never reach the menu lookup.
        if (view.getTag().equals(12) ||
                view.getTag().equals(16) || view.getTag().equals(11)) {
            return;
        }

        LogHelper.info("Screen1Auswahl", "position: " + position);
        // Example: with two header rows, tap position 3 maps to menu item 1.
        int correctedPosition = position;
        // Subtract the number of header items
        if (listView.getHeaderViewsCount() > 0) {
            correctedPosition = correctedPosition - listView.getHeaderViewsCount();
        }

        ScreenItem screen1Item = menuModel.getItems().get(correctedPosition);

        // Several screen-2 references open ProductSelectionFragment, which receives the reference
        // array plus flags that hide the flex and cibo entries.
        if (screen1Item.getRefEntriesScreen2().length > 1) {
            Bundle bundle = new Bundle();
            bundle.putIntArray("screen2Items", screen1Item.getRefEntriesScreen2());
            bundle.putBoolean("hide_flex_ticket", true);
            bundle.putBoolean("hide_flex_ticket",true);

            bundle.putBoolean("hide_cibo", true);
            Fragment fragment = new ProductSelectionFragment();
            fragment.setArguments(bundle);
            navigateTo(fragment);
        }
        else {
            // For a single element, there is no extra selection list needed
            int entry = screen1Item.getRefEntriesScreen2()[0];
            // Screen-2 references are one-based, hence entry - 1.
            Screen2ListItem item = AppConfig.getInstance(getActivity()).getScreen2Items().get(entry - 1);
            // YoungTicketPLUS does not open the tariff directly. A logged-in user triggers an
            // entitlement status request, and onResult continues from there; otherwise the user
            // only sees a must-be-logged-in dialog.
            if (item.getTitle().equals("YoungTicketPLUS")) {
                if (isLoggedIn()) {
                    String params = buildEntitlementRequest();
                    String mobil = CredentialStore.getStoredPin();
                    RequestLauncher.launch(new NetworkRequest.NetworkRequestBuilder()
                            .setSession(this)
                            .setProcessName("web.GetEntitlementStatusProcess")
                            .setPayload(params)
                            .setClientId(mobil)
                            .build());
                }
                else {
                    InfoDialogs.showMustBeLoggedIn(getContext());
                }
                return;
            }
            openTariff(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // These defaults apply when the tariff structure is too old for the version check, and
        // then only populateList runs.
        SharedPreferences sp = null;
        int kvp = 0;
        String X_X_X = "-1";

        int[] tarifStructureVersion = AppPrefs.getTarifStructureVersion(getActivity());
        // The check runs for structure versions above 5.4: [5, 5] or [6, 0] qualify, [5, 4] does
        // not.
        if (tarifStructureVersion[0] > 5 || (tarifStructureVersion[0] == 5 && tarifStructureVersion[1] > 4)) {
            sp = AppPrefs.getPreferences();
            X_X_X = sp.getString("ACTIVE_TM_VERSION", "");
            kvp = sp.getInt("ACTIVE_KVP", -1);
            AppConfig appConfig = AppConfig.getInstance(getActivity());
            // This branch stores the current config version under ACTIVE_TM_VERSION with a
            // synchronous commit and shows the list.
            if (X_X_X == "") {
                SharedPreferences.Editor sp_editor = sp.edit();
                sp_editor.putString("ACTIVE_TM_VERSION", appConfig.getVersion());
                sp_editor.commit();
                populateList();
            }
            else if (appConfig.getVersion().compareTo(X_X_X) != 0) {
                // The stored version of the tarif, expected in the format x.y.z
                try {
                    // Both versions are split into exactly three numbers. Too few parts or a
                    // non-number throws, which lands in the catch below.
                    String[] elements_X_X_X = X_X_X.split("\\.");
                    int[] xxx_as_number = {
                            Integer.parseInt(elements_X_X_X[0]),
                            Integer.parseInt(elements_X_X_X[1]),
                            Integer.parseInt(elements_X_X_X[2])
                    };

                    // Version of the current tarif
                    String[] currElements_X_X_X = appConfig.getVersion().split("\\.");
                    int[] currXxx_as_number = {
                            Integer.parseInt(currElements_X_X_X[0]),
                            Integer.parseInt(currElements_X_X_X[1]),
                            Integer.parseInt(currElements_X_X_X[2])
                    };

                    // Only the first two numbers are compared
                    boolean isValidUpdate = xxx_as_number[0] > currXxx_as_number[0] ||
                            (currXxx_as_number[0] == xxx_as_number[0] && xxx_as_number[1] > currXxx_as_number[1]);
                    // True when the stored version is newer than the current one by major number,
                    // or by minor number at the same major: stored 3.2.0 against current 3.1.5 is
                    // true. Only then are the favorites of this tariff deleted and a notice
                    // message stored.
                    if (isValidUpdate) {
                        HandyTicketDatabase.getInstance(getActivity()).deleteFavoritesOfTarif(kvp);
                        HandyTicketDatabase.getInstance(getActivity()).insertMessage(new Message(getString(R.string.title_Tarifupdate), getString(R.string.msg_del_fav_on_update), false));
                    }
                } catch (Exception e) {
                    // Unparsable version: the favorites are kept
                }
                // Whatever the comparison gave, a differing version deletes the stored tariff and
                // switches to the organisation again. This fragment is the callback, whose
                // onAction rebuilds the list.
                HandyTicketDatabase.getInstance(getActivity()).deleteTarif(kvp, false);
                TariffSwitcher tariffSwitcher = new TariffSwitcher(getActivity(), this);
                tariffSwitcher.switchToOrg(kvp);
            }
            else {
                populateList();
            }
        }
        else {
            populateList();
        }
    }

    @Override
    public String getScreenName() {
        return "Screen1Auswahl";
    }

    @Override
    public void onResult(String result) {
        LogHelper.info("Screen1Auswahl", "onDataAvailable(" + result + ")");
        // Any error text ends handling with a timeout dialog, before the process name is checked.
        String messageError = ProcessDataHandler.takeErrorText();
        if (StringUtils.isValid(messageError)) {

            ErrorDialogModel errorDialogModel = new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setSubMessage(result)
                    .setTitle(messageError)
                    .setMessage(getString(R.string.msg_Timeout))
                    .build();
            ErrorDialogs.showError(errorDialogModel);
            return;
        }
        if (result.equals("web.DeleteEntitlementProcess")) {
            InfoDialogs.createInfoDialog(getActivity(), getString(R.string.ent_delete_success));
        }
        else if (result.equals("web.GetEntitlementStatusProcess")) {
            String status = ProcessDataHandler.getEntitlementStatus();
            boolean hasActiveTicket = ProcessDataHandler.isCanBuy();
            // The status is handled only when valid. The can-buy flag decides the outcome for
            // unknown statuses.
            if (StringUtils.isValid(status)) {
                handleEntitlementStatus(status, hasActiveTicket);
            }
        }
    }


    public final void openTariff(Screen2ListItem item) {

        // The next-params array must not be empty, because the shortened copy below has length -
        // 1.
        int[] nextParams = item.getNextParams();

        // Store data from the current dialog in a static object
        ConnectorRouter.setSelection(new Ticket2());
        // The previous shared selection is dropped here, so every tariff starts from an empty
        // Ticket2.
        Ticket2 currTicket = ConnectorRouter.getSelection();

        currTicket.setTypes(nextParams);
        currTicket.setQuantity(item.getAcceptAgbTyp());
        // Filter entries are read for content types 0 to 5, so item.getFilter() needs at least six
        // entries.
        for (int aContentType = 0; aContentType <= 5; aContentType++) {
            currTicket.filterParam(aContentType, item.getFilter()[aContentType]);
        }

        int[] temp = new int[nextParams.length - 1];
        // When the ticket already holds a value for the first step, that step is skipped: [3, 5,
        // 7] becomes [5, 7].
        if (currTicket.hasValue(nextParams[0])) {
            for (int i = 0; i < nextParams.length - 1; i++) {
                temp[i] = nextParams[i + 1];
            }
            nextParams = temp;
        }

        // The selection goes into the arguments in serialized form, for the next step to parse
        // back into the shared selection.
        TicketArguments ticketPropertiesBundle = new TicketArguments.Builder()
                .setNextParams(nextParams)
                .setCurrTicket(ConnectorRouter.getSelection().serialize())
                .build();

        final Bundle bundle = TicketArguments.toBundle(ticketPropertiesBundle);
        Fragment fragment;

        fragment = ParamSelector.createStep(bundle, null);

        navigateTo(fragment);
    }

    @Override
    public void onAction() {
        // Runs when the tariff switch started in onResume has finished, to show the menu for the
        // new tariff.
        populateList();
    }

    /**
     * Maps each entitlement status to an action. Only ACTIVE opens the tariff without a dialog,
     * and an unknown status opens it only when the can-buy flag is set.
     */
    public final void handleEntitlementStatus(String status, boolean hasActiveTicket) {
        switch (status) {
            case "ACTIVE" -> {
                openYoungTicketTariff();
            }
            case "MISSING" -> {
                // A missing entitlement goes straight to upload with true, while the other upload
                // paths pass false.
                navigateTo(new UploadEntitlementFragment(true));
            }
            case "INCHECK" -> {
                CommonDialogs.showEntitlementDialog(getContext(), status, new DefaultDialogListener() {
                    @Override
                    public void onConfirm() {
                        // Confirming shows a delete confirmation, and the entitlement is deleted
                        // in that dialog's onDismiss.
                        CommonDialogs.showDeleteConfirmDialog(getContext(), new DefaultDialogListener() {
                            @Override
                            public void onDismiss() {
                                deleteEntitlement();
                            }
                        });
                    }
                });
            }
            // Confirming leads to upload, while dismissing opens the tariff with the current
            // entitlement.
            case "EXPIRING" -> {
                CommonDialogs.showEntitlementDialog(getContext(), status, new DefaultDialogListener() {
                    @Override
                    public void onConfirm() {
                        navigateTo(new UploadEntitlementFragment(false));
                    }
                    @Override
                    public void onDismiss() {
                        openYoungTicketTariff();
                    }
                });
            }
            // Both statuses lead to upload once the dialog is dismissed.
            case "REJECTED", "EXPIRED" -> {
                CommonDialogs.showEntitlementDialog(getContext(), status, new DefaultDialogListener() {
                    @Override
                    public void onDismiss() {
                        navigateTo(new UploadEntitlementFragment(false));
                    }
                });
            }
            // Only informs the user: with no listener, the dialog leads nowhere.
            case "AWAITING" -> {
                CommonDialogs.showEntitlementDialog(getContext(), status, null);
            }
            // Combines the two cases: confirming offers deletion as for INCHECK, and dismissing
            // opens the tariff as for EXPIRING.
            case "EXPIRINGANDINCHECK" -> {
                CommonDialogs.showEntitlementDialog(getContext(), status, new DefaultDialogListener() {
                    @Override
                    public void onConfirm() {
                        CommonDialogs.showDeleteConfirmDialog(getContext(), new DefaultDialogListener() {
                            @Override
                            public void onDismiss() {
                                deleteEntitlement();
                            }
                        });
                    }

                    @Override
                    public void onDismiss() {
                        openYoungTicketTariff();
                    }
                });
            }
            default -> {
                if (hasActiveTicket) {
                    openYoungTicketTariff();
                }
            }
        }
    }
}
