/*
 * Builds and handles a three-level settings menu whose rows are plain localized strings:
 * screenType 0 is the top list, 1 the PIN and security list, and 2 the data list. Rows in the top
 * list open new instances of this same fragment with type 1 or 2. onCreate reads the type from the
 * arguments, onCreateView wires the list and the version footer, and onResume rebuilds the rows
 * and the header each time, so changes in login state show on return. Clicks are matched back to
 * actions by comparing the row text with the same string resources. The PIN change and
 * forgotten-PIN rows launch network requests with this fragment as the session, and onResult
 * reacts to their completion by process name.
 */
package de.norlalin.htd.android.payment.logpay.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.MainMenuFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.adapter.AccountAdapter;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.callback.PinChangeCallback;
import de.norlalin.htd.android.lib.callback.StringCallback;
import de.norlalin.htd.android.lib.cibo.CheckInManager;
import de.norlalin.htd.android.lib.cibo.HistoryFragment;
import de.norlalin.htd.android.lib.config.ManifestConfig;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.FingerprintDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.PinDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.messages.FirebaseMessagingHelper;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.security.fingerprint.FingerprintSupport;
import de.norlalin.htd.android.lib.update.UpdateManager;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.RegistrationData;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.sys4.lib.Md5Digest;

import java.util.ArrayList;

/**
 * Registered as the list's item click listener in onCreateView and passed as the session of the
 * requests it launches, so their completions arrive in onResult.
 */
public class SettingsListFragment extends BaseFragment implements AdapterView.OnItemClickListener, DownloadCallback, DialogInterface.OnClickListener {
    public ArrayList<String> menuItems;
    /**
     * Holds the plain new PIN between launching the change request and its successful result,
     * where it is hashed into SVERSION_CODE and then reset to an empty string.
     */
    public String pendingPin;
    /**
     * Assigned in onCreateView; populateMenuAdapter dereferences it, so it must run after the view
     * exists, as onResume ensures.
     */
    public ListView listView;

    /**
     * 0 selects the top settings list, 1 the PIN and security list, and any other value the data
     * list; read from the arguments in onCreate and defaulting to 0.
     */
    public int screenType;

    public SettingsListFragment() {
        menuItems = new ArrayList<>();
    }

    /**
     * Stores the type in the argument bundle rather than in a field so that it survives the system
     * recreating the fragment; onCreate reads it back.
     */
    public static SettingsListFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt("screenType", type);
        SettingsListFragment instance = new SettingsListFragment();
        instance.setArguments(args);
        return instance;
    }

    //DYNAMIC MENU CREATION
    public final void buildMenuItems() {
        // Starts from a new list so that repeated calls from onResume or the PIN dialogs do not
        // append duplicate rows.
        menuItems = new ArrayList<String>();
        boolean loggedIn = isLoggedIn();

        // Logged-in users get the logout and account rows, and others get a single login row; the
        // security and other-settings rows appear in both cases.
        if (this.screenType == 0) {
            if (loggedIn) {
                menuItems.add(this.getString(R.string.menu_Logout));
                menuItems.add(this.getString(R.string.lbl_personal_data));
                menuItems.add(this.getString(R.string.item_payment_methods));
                if (ProcessDataHandler.getOrganisationFeatures().isAboManagementEnabled())
                    menuItems.add(this.getString(R.string.title_abo_management));
            } else {
                //Log in if not logged in
                menuItems.add(this.getString(R.string.menu_Login_Reg));
            }
            menuItems.add(this.getString(R.string.item_safety));
            int nFunctions = AppConfig.getInstance(getActivity()).getFunctions();
            // The app configuration row needs both the manifest flag and at least one configured
            // function, so with nFunctions 0 it is hidden.
            if (ManifestConfig.getInstance(getContext()).isPreferencesEnabled() && nFunctions > 0) {
                menuItems.add(this.getString(R.string.title_app_cfg));
            }
            menuItems.add(this.getString(R.string.item_other_settings));
            // The billing history row needs a login, the organisation feature and CheckInManager
            // reporting availability, all three at once.
            if (loggedIn && ProcessDataHandler.getOrganisationFeatures().isCiboEnabled() && CheckInManager.INSTANCE.isAvailable())
                menuItems.add(getString(R.string.lbl_cibo_billing));
        } else if (this.screenType == 1) {
            // Logged out, only the forgotten-PIN row is shown; the fingerprint row additionally
            // needs device support.
            if (loggedIn) {
                menuItems.add(this.getString(R.string.menu_PinAendern));
                menuItems.add(this.getString(R.string.title_PIN_vergessen));
                menuItems.add(this.getString(R.string.spinner_control_medium_header));
                if (FingerprintSupport.isFingerprintAvailable(getActivity())) {
                    menuItems.add(getString(R.string.lbl_activate_fingerprint));
                }
            } else {
                menuItems.add(this.getString(R.string.title_PIN_vergessen));
            }
        } else {
            // The refresh row is always present on this screen, while the delete row depends on
            // the manifest flag.
            menuItems.add(this.getString(R.string.menu_Daten_aktualisieren));
            if (ManifestConfig.getInstance(getContext()).isDatenLoeschenEnabled()) {
                menuItems.add(this.getString(R.string.menu_DatenLoeschen));
            }
        }
    }

    public final void clearUserData() {
        SharedPreferences preferences = AppPrefs.getPreferences();
        // Read before the wipe so that the fare structure version can be written back afterwards;
        // editor.clear removes every key from these preferences.
        String tarifStructureVersion = preferences.getString("TARIF_STRUKTUR_VERSION", "");
        FirebaseMessagingHelper.getInstance().deleteFirebaseInstance();
        //Clear general preferences
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
        FragmentActivity activity = getActivity();
        // When the fragment has no activity, only the Firebase deletion and the preference wipe
        // happen, and the saved TARIF_STRUKTUR_VERSION is not restored.
        if (activity != null) {
            // re-initialize device information
            DeviceInfo.initialize(activity);
            // Show confirm toast
            Toast.makeText(activity, activity.getString(R.string.msg_DatenGeloescht), Toast.LENGTH_SHORT).show();
            // Set the screen header
            setHeaderTitle(getString(R.string.menu_Einstellungen));
            // Delete the database
            HandyTicketDatabase.getInstance(activity).resetDatabase();
            // preserve fare structure version
            editor = preferences.edit();
            editor.putString("TARIF_STRUKTUR_VERSION", tarifStructureVersion);
            // commit writes synchronously, so the restored version is stored before the activity
            // may be finished below.
            editor.commit();
            // With region selection enabled the user lands on the global start menu; otherwise the
            // whole activity closes.
            if (ManifestConfig.getInstance(getContext()).isRegionswahlEnabled()) {
                navigateTo(new MainMenuFragment());  // navigate to global start menu
            } else {
                activity.finish();  // leave application
            }
        }
    }

    /**
     * Produces text such as the KVP description, a newline, then "<mi_VerInfo>: <app label> <lib
     * version>(<version code>), <data label> <config version>".
     */
    public final String buildVersionInfo() {
        StringBuilder versionInfo = new StringBuilder();
        DeviceInfo deviceInfo = DeviceInfo.getInstance(getActivity());
        // The KVP description line is prefixed only for logged-in users.
        if (isLoggedIn()) {
            versionInfo.append(deviceInfo.describeKvp(getContext()));
            versionInfo.append("\n");
        }
        versionInfo.append(getString(R.string.mi_VerInfo));
        versionInfo.append(": ");
        versionInfo.append(getString(R.string.lbl_VerInfo_App)).append(" ").append(deviceInfo.getLibVersion()).append("(").append(deviceInfo.getAppVersionCode()).append(")").append(", ");
        versionInfo.append(getString(R.string.lbl_data)).append(" ").append(AppConfig.getInstance(getActivity()).getVersion());
        return versionInfo.toString();
    }

    public final void populateMenuAdapter() {
        buildMenuItems();
        // The rows use menu_row_text_only with the title in txt_title; if the context is null the
        // adapter is left unchanged and the old rows stay.
        String[] menuItemTitles = menuItems.toArray(new String[menuItems.size()]);
        Context context = getContext();
        if (context != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.menu_row_text_only, R.id.txt_title, menuItemTitles);
            listView.setAdapter(adapter);
        }
    }

    public final void updateTariffVersion() {
        SharedPreferences preferences = AppPrefs.getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        // A missing key defaults to "0.0.0", whose first part 0 leaves the version as it is.
        String[] parts = StringUtils.splitPath(preferences.getString("ACTIVE_TM_VERSION", "0.0.0"));
        FragmentActivity activity = getActivity();
        if (activity != null) {
            try {
                // toggle the last version part between 0 and 100 unless the first part is 0
                int largeNum = Integer.parseInt(parts[0]);
                // If the split yields 2, 5 and 7, the last part becomes "0", giving "2.5.0"; from
                // 2, 5 and 0 it becomes "100", giving "2.5.100". Any positive last part maps to 0,
                // and zero or a negative one maps to 100.
                if (largeNum != 0) {
                    int smallNum = Integer.parseInt(parts[2]);
                    parts[2] = (smallNum > 0) ? "0" : "100";
                }
                editor.putString("ACTIVE_TM_VERSION", parts[0] + "." + parts[1] + "." + parts[2]);
            } catch (Exception e) {
                LogHelper.error(getScreenName(), e.getClass().getName() + " in Einstellungen - Tarif aktualisieren");
                HandyTicketDatabase.getInstance(activity).deleteTarif(getActiveKvp(), false);
            }
            editor.apply();
            // Runs after both branches, so an update for the active KVP starts whether the version
            // was toggled or the tariff was deleted.
            new UpdateManager(activity, null).startUpdate(getActiveKvp(), 0, true);
        }
    }

    // ANDROID LIFECYCLE
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, screenType keeps its field default of 0.
        if (getArguments() != null)
            screenType = getArguments().getInt("screenType", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.frag_setting_list, container, false);
        listView = rootView.findViewById(R.id.main_listview);
        listView.setOnItemClickListener(this);
        TextView versionText = rootView.findViewById(R.id.text_version);
        // The footer text is computed only here, so a later change of login state is not reflected
        // until the view is recreated.
        versionText.setText(buildVersionInfo());
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Actions are chosen by comparing the row text with the string resources used in
        // buildMenuItems, so two resources with equal text would always take the first matching
        // branch.
        String selectedString = (String) parent.getItemAtPosition(position);
        Navigator navigator = getNavigationListener();
        // Without a navigator, clicks are ignored entirely.
        if (navigator != null) {
            // Logout is matched with startsWith, so any row that begins with the logout text
            // triggers it.
            if (selectedString.startsWith(this.getText(R.string.menu_Logout).toString())) {
                // remove logged in user
                AppPrefs.logout();
                // Any exception from the cast or from onLogout, for instance when the host is not
                // an HTDActivity, is swallowed so that navigation to the home screen still
                // happens.
                try {
                    ((HTDActivity) getActivity()).onLogout();
                } catch (Exception ignored) {
                }
                // Show home screen
                navigator.selectMenuItem(R.id.btn_Home);
            } else if (selectedString.equals(this.getString(R.string.lbl_personal_data))) {
                ChangeUserDataFragment frag = ChangeUserDataFragment.createDefault();
                navigateTo(frag);
            } else if (selectedString.equals(this.getString(R.string.item_payment_methods))) {
                navigateTo(new PaymentMethodsFragment());
                AnalyticsEvents.logViewItemList("payment_methods");
            } else if (selectedString.equals(this.getString(R.string.menu_Login_Reg))) {
                navigator.selectMenuItem(R.id.btn_login);
            } else if (selectedString.equals(this.getString(R.string.item_safety))) {
                // Opens another instance of this fragment as the PIN and security list.
                Fragment frag = SettingsListFragment.newInstance(1);
                navigateTo(frag);
            } else if (selectedString.equals(this.getString(R.string.title_app_cfg))) {
                navigator.selectMenuItem(R.string.title_app_cfg);
            } else if (selectedString.equals(this.getString(R.string.item_other_settings))) {
                // Opens another instance of this fragment as the data list.
                Fragment frag = SettingsListFragment.newInstance(2);
                navigateTo(frag);
            } else if (selectedString.equals(this.getString(R.string.lbl_cibo_billing))) {
                navigateTo(new HistoryFragment());
            } else if (selectedString.equals(this.getString(R.string.menu_PinAendern))) {
                // The request carries only the MD5 hex digest of the new PIN, while the plain PIN
                // is kept in pendingPin for onResult.
                PinDialogs.showPinChange(getActivity(), new PinChangeCallback() {
                    @Override
                    public void onPinChanged(String clientId, String pin) {
                        Md5Digest md5 = new Md5Digest(pin);
                        pendingPin = pin;
                        RequestLauncher.launch(new NetworkRequest.NetworkRequestBuilder()
                                .setSession(SettingsListFragment.this)
                                .setProcessName("generic.ChangePinProzess")
                                .setPayload("<changePin>" + md5.getHexDigest() + "</changePin>")
                                .setClientId(clientId).build());
                    }
                });
                //Speicher PIN
            } else if (selectedString.equals(this.getText(R.string.menu_PinSpeichern).toString())) {
                // After the save dialog reports a result, the rows are rebuilt so that the list
                // reflects the new state.
                PinDialogs.showPinSave(getActivity(), new StringCallback() {
                    @Override
                    public void onResult(String result) {
                        populateMenuAdapter();
                    }
                });
            } else if (selectedString.equals(this.getText(R.string.menu_PinSpeichernBeenden).toString())) {
                InfoDialogs.showPinSaveExit(getActivity(), new DefaultDialogListener() {
                    @Override
                    public void onDismiss() {
                        // Confirming clears the stored PIN and then rebuilds the rows.
                        AppPrefs.setStoredPin("");
                        populateMenuAdapter();
                    }
                });
            } else if (selectedString.equals(this.getString(R.string.title_PIN_vergessen))) {
                // Logged in, a cached mode 11 registration request with the account's mobile
                // number checks the account first, and onResult decides between navigation and an
                // error. Logged out, the navigator opens the forgotten-PIN screen directly.
                if (isLoggedIn()) {
                    RegistrationData requestData = new RegistrationData();
                    requestData.mode = 11;
                    requestData.mobileNumber = AccountAdapter.getInstance().getMobileNumber(getContext());
                    RequestLauncher.launch(new NetworkRequest.NetworkRequestBuilder()
                            .setSession(this)
                            .setProcessName("web.RegisterProzess")
                            .setPayload(requestData.toXml(true))
                            .enableCache()
                            .build());
                } else {
                    navigator.selectMenuItem(R.string.title_PIN_vergessen);
                }
            } else if (selectedString.equals(this.getString(R.string.spinner_control_medium_header))) {
                navigateTo(new ChangeUserKmFragment());
            } else if (selectedString.equals(this.getString(R.string.menu_Daten_aktualisieren))) {//update app data
                updateTariffVersion();
            } else if (selectedString.equals(this.getString(R.string.title_abo_management))) {
                navigator.selectMenuItem(660);
            } else if (selectedString.equals(this.getString(R.string.menu_DatenLoeschen))) { //delete all data
                // clearUserData runs only from the confirm dialog's onDismiss callback, and the
                // log line follows it.
                InfoDialogs.showDeleteMenuConfirm(getActivity(), new DefaultDialogListener() {
                    @Override
                    public void onDismiss() {
                        clearUserData();
                        LogHelper.info(getScreenName(), "Data has been deleted");
                    }
                });
            } else if (getString(R.string.lbl_activate_fingerprint).equals(selectedString)) {
                // Matched with the resource text on the left, so a null selectedString would not
                // throw here.
                FingerprintDialogs.showActivateFingerprint(getActivity());
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on every resume keeps the rows in step with login changes made on other
        // screens.
        populateMenuAdapter();
        int resid = R.string.item_other_settings;
        // Type 0 gets the general settings title and type 1 the security title; any other type
        // keeps the other-settings title.
        if (this.screenType == 0)
            resid = R.string.menu_Einstellungen;
        else if (this.screenType == 1)
            resid = R.string.item_safety;
        setHeaderTitle(this.getString(resid));
    }

    @Override
    public void onResult(String processName) {
        // takeErrorText is read once per result. An empty or null text means success and selects
        // the per-process handling, while any other text shows an error dialog titled with it.
        String errorMessage = ProcessDataHandler.takeErrorText();
        LogHelper.info(getScreenName(), "onDataAvailable(" + processName + ") = " + (TextUtils.isEmpty(errorMessage) ? "OK" : errorMessage));

        if (TextUtils.isEmpty(errorMessage)) {
            switch (processName) {
                case "generic.ChangePinProzess": //PIN changed
                    SharedPreferences p = AppPrefs.getPreferences();
                    String storedPin = p.getString("STORED_PIN", "");
                    SharedPreferences.Editor editor = p.edit();
                    // STORED_PIN is overwritten only when a PIN was already saved, so an empty
                    // value stays empty.
                    if (storedPin.length() != 0)
                        editor.putString("STORED_PIN", pendingPin);
                    Md5Digest md5 = new Md5Digest(pendingPin);
                    // SVERSION_CODE receives the same MD5 hex digest that was sent in the change
                    // request.
                    editor.putString("SVERSION_CODE", md5.getHexDigest());
                    editor.apply();
                    pendingPin = "";
                    InfoDialogs.showInfoWithAction(getActivity(), getString(R.string.msg_PinGeaendert), null);
                    AnalyticsEvents.logViewItem("change_pin");
                    break;
                case "web.RegisterProzess":
                    final Activity activity = getActivity();
                    if (activity != null) {
                        // The navigation or error dialog is posted to the UI thread; if the
                        // activity is already gone, the result is dropped.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // With a control question available, the forgotten-PIN screen
                                // opens; otherwise an error dialog titled
                                // err_forgotten_pin_unavailable names the process.
                                if (ProcessDataHandler.getModeResponse().isControlQuestionAvailable()) {
                                    //everything OK, show the link for change pin now:
                                    Navigator navigator = getNavigationListener();
                                    if (navigator != null) {
                                        navigator.selectMenuItem(R.string.title_PIN_vergessen);
                                    }
                                } else {
                                    ErrorDialogs.showError(new ErrorDialogModel.ErrorDialogBuilder()
                                            .setContext(getActivity())
                                            .setSubMessage(processName)
                                            .setTitle(getString(R.string.err_forgotten_pin_unavailable))
                                            .build());
                                }
                            }
                        });
                    }
                    break;
                case "generic.GetKontostandProzess": //Kontostand loaded
                    // Shows the balance from ProcessDataHandler in an info dialog and only logs
                    // when it is dismissed.
                    InfoDialogs.showBalanceInfo(getActivity(), ProcessDataHandler.getBalance(), new DefaultDialogListener() {
                        @Override
                        public void onDismiss() {
                            LogHelper.info(getScreenName(), "Kontostand wurde angezeigt");
                        }
                    });
                    break;
                // Successful results for any other process name are ignored.
                default:
                    break;
            }
        } else {
            ErrorDialogs.showError(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setSubMessage(processName)
                    .setTitle(errorMessage).build());
        }
    }

    // INTERFACE IMPLEMENTATIONS

    @Override
    public String getScreenName() {
        // Used as the log tag in every LogHelper call in this class.
        return "Settings";
    }
}
