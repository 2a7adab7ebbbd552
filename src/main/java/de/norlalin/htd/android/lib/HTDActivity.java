/*
 * Main drawer activity that wires the header, the drawer list and a NavigationManager together,
 * and hands most navigation calls to that manager. onCreate builds the views, loads credentials
 * and runs tariff checks for a configured region, then creates the navigator before it handles the
 * intent action and extras. The extras can set currentFragment, or switch organisation and end
 * startup early. showNextFragment shows currentFragment from onStart, and from onResume when
 * onNewIntent has set fragmentPending. While the activity is resumed, a timer checks for news
 * every minute, and each resume also starts a background tariff request.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.analytics.AnalyticsManager;
import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.cibo.CheckInManager;
import de.norlalin.htd.android.lib.cibo.CheckOutFragment;
import de.norlalin.htd.android.lib.cibo.CheckoutSummaryFragment;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.config.ManifestConfig;
import de.norlalin.htd.android.lib.config.ThemeStyler;
import de.norlalin.htd.android.lib.coupons.PurchaseCouponFragment;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.Catalog;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.location.LocationFetcher;
import de.norlalin.htd.android.lib.location.LocationRequester;
import de.norlalin.htd.android.lib.navigation.NavigationManager;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.switch2fragments.Switch2FragmentsArguments;
import de.norlalin.htd.android.lib.navigation.bundledata.ExternalArguments;
import de.norlalin.htd.android.lib.navigation.model.NavigationConfig;
import de.norlalin.htd.android.lib.network.CipherManager;
import de.norlalin.htd.android.lib.pauswahl.PaymentSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.system.BrightnessListener;
import de.norlalin.htd.android.lib.system.Refreshable;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.system.brightness.BrightnessManager;
import de.norlalin.htd.android.lib.ui.listener.DrawerSlideListener;
import de.norlalin.htd.android.lib.ui.view.header.HeaderCallback;
import de.norlalin.htd.android.lib.ui.view.header.HeaderClickListener;
import de.norlalin.htd.android.lib.ui.view.header.HeaderView;
import de.norlalin.htd.android.lib.ui.view.navigation.NavigationCallback;
import de.norlalin.htd.android.lib.update.TariffUpdateManager;
import de.norlalin.htd.android.lib.update.UpdateListener;
import de.norlalin.htd.android.lib.update.UpdateManager;
import de.norlalin.htd.android.lib.update.UpdateTemplateManager;
import de.norlalin.htd.android.lib.util.ActionCallback;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.MenuBuilder;
import de.norlalin.htd.android.lib.util.NotificationHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TariffSwitcher;
import de.norlalin.htd.android.lib.util.VerbundHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Activity hosting the drawer menu, the header and the fragment navigation.
 * <p>
 * This class implements most of the GUI interaction logic and delegates defined actions
 * to task specific manager classes.
 * <p>
 * It also connects to the device's location service.
 */
public class HTDActivity extends BaseActivity implements View.OnClickListener, ActionCallback, UpdateListener, HeaderClickListener,
        LocationRequester, HeaderCallback,
        NavigationCallback, Navigator,
        SystemListener, BrightnessListener,
        Refreshable {

    /**
     * When true and the fragment back stack has at most one entry, back finishes the activity
     * instead of going back. switchOrganisation sets it from the external connector.
     */
    public boolean backButtonDefault = false;

    public LocationFetcher locationTracker;

    public DrawerLayout drawerLayout;
    public HeaderView header;

    public ListView drawerList;
    public android.view.View mainViewGroup;

    /**
     * Region id from the external connector, where 0 means none was given. It becomes the
     * navigation type, and onStart uses it to choose between the main menu and region selection
     * when no tariff has been downloaded.
     */
    public int initialKvp = 0;
    public UpdateManager updateChecker;

    public Timer refreshTimer;
    public TimerTask refreshTask;
    /**
     * Header mode from the launch extras. Only 0 counts as the default mode, in which the header's
     * bottom view is shown.
     */
    public int mode = 0;

    public NavigationManager navigator;

    /**
     * Set by onNewIntent so that the next onResume shows currentFragment once and then clears the
     * flag.
     */
    public boolean fragmentPending = false;
    /**
     * Fragment waiting for showNextFragment, which clears it after every call.
     */
    public Fragment currentFragment = null;

    /**
     * Fragment registered through handleResult. While it is set, back presses go to its
     * logBackPressed instead of the normal back handling, until reset clears it.
     */
    public BaseFragment backHandler = null;

    /**
     * Any drawer movement calls refresh, which hides the soft keyboard of the focused view.
     */
    public DrawerSlideListener drawerListener = new DrawerSlideListener() {

        @Override
        public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            refresh();
        }
    };

    /**
     * Static entry point used by the refresh timer task, which runs on the Timer's own thread
     * rather than the UI thread.
     */
    public static void triggerUpdateCheck(final HTDActivity activity) {
        activity.checkForUpdates();
    }

    public static NavigationManager getNavigator(HTDActivity activity) {
        return activity.navigator;
    }

    @Override
    public void selectMenuItem(int id) {
        navigator.navigateTo(id);
    }

    @Override
    public void openUrl(String url) {
        navigator.openUrl(url);
    }

    @Override
    public void onTitleChanged(String title) {
        if (header != null) {
            // A null or empty title falls back to the app title string; onResume passes null to
            // restore it.
            header.setTitleText(TextUtils.isEmpty(title) ? getString(R.string.title_HT) : title);
        }
    }

    @Override
    public void refresh() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view;
        // The keyboard is hidden only when some view has focus and the input method service is
        // available.
        if (null != (view = getCurrentFocus()) && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onSettingsClicked() {
        if (header != null) {
            header.loadLogo();
        }
    }

    @Override
    public void onNavigateBack() {
        setupDrawerMenu();
    }

    @Override
    public void reset() {
        backHandler = null;
    }

    /**
     * Rebuilds the drawer, whose entries depend on the login state.
     */
    public final void onLoggedIn() {
        setupDrawerMenu();
    }

    public final void onLogout() {
        setupDrawerMenu();
    }

    /**
     * Requests the tariff version in the background when a region is configured.
     */
    public final void startBackgroundUpdate() {
        // VerbundHolder returns -1 when no region is configured, and then no request is made.
        boolean isAnyOrgConfigured = VerbundHolder.getVerbundId() != -1;
        if (isAnyOrgConfigured) {
            // This activity registers as listener, so onUpdate later receives the FROM_BACKGROUND
            // trigger set here.
            TariffUpdateManager updater = new TariffUpdateManager(this, getWindowManager().getDefaultDisplay(), null, true, false);
            updater.setTrigger(TariffUpdateManager.UpdateTrigger.FROM_BACKGROUND);
            updater.addListener(this);
            updater.requestTariffVersion();
        }
    }

    /**
     * Builds the model used to trigger all navigation tasks
     *
     * @return model used to trigger navigation processes
     */
    public final NavigationConfig buildNavigationModel() {

        // This activity fills the view, activity and settings roles, and initialKvp is read at the
        // moment of the call as the navigation type.
        NavigationConfig.Builder builder = new NavigationConfig.Builder()
                .setNavigationView(this)
                .setActivity(this)
                .setSettings(this)
                .setNavigationType(initialKvp);
        return builder.build();
    }

    public final UpdateManager getUpdateChecker() {
        // Created lazily on first use and then reused by onCreate and every checkForUpdates call.
        if (updateChecker == null) {
            updateChecker = new UpdateManager(this, null);
        }
        return updateChecker;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public final void setupDrawerMenu() {

        if (drawerLayout != null) {

            ListAdapter adapter;

            // Removing the listener before adding it keeps exactly one registration, even though
            // the menu is rebuilt on every resume, login and logout.
            drawerLayout.removeDrawerListener(drawerListener);
            drawerLayout.addDrawerListener(drawerListener);
            ThemeStyler.setWhiteBackground(this, drawerList);
            // The same data list goes to the adapter and to the click listener, so a clicked
            // position refers to the entry shown at that row.
            ArrayList<HashMap<String, Object>> data = MenuBuilder.defaultMenuItems(this);

            SimpleAdapter mSchedule = new SimpleAdapter(this,
                    data,// ArrayList<HashMap<String, Object>>
                    R.layout.menu_row,
                    new String[]{"title", "icon"},
                    new int[]{R.id.txt_title, R.id.img_user});

            adapter = new MenuAdapter(this, data);

            drawerList.setAdapter(adapter);
            DrawerMenuListener handler = new DrawerMenuListener(this, data, drawerLayout, drawerList);
            drawerList.setOnItemClickListener(handler);
        }
    }

    public final boolean isDefaultMode() {
        return mode == 0;
    }

    public final void showNextFragment() {

        LogHelper.verbose(getTag(), "Next Fragment: " + currentFragment);

        // After a purchase flow the tickets footer button is highlighted. With exactly one barcode
        // ticket id its detail is opened directly; with 0 or 3 ids the list fragment is shown.
        if (currentFragment instanceof TicketListFragment) {
            navigateTo(R.id.btn_GekaufteTickets);

            Vector<String> v = HandyTicketDatabase.getInstance(this).getBarcodeTicketIds();
            LogHelper.verbose(getTag(), "v.size() = " + v.size());
            if (v.size() == 1) {
                showFragment(TicketDetailFragment.newInstance(v.get(0)));
            } else {
                showFragment(currentFragment);
            }
        } else {
            showFragment(currentFragment);
        }

        // Cleared so that a later onStart or onResume does not show the same fragment again.
        currentFragment = null;
        onSettingsClicked();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Request code 1 is also the location permission code handled in
            // onRequestPermissionsResult; the location is requested again without a callback.
            case 1: {
                requestLocation(null);
            }
            break;
            case 992:
            case 991: {
                // Code 991 goes to PaymentSelectionFragment and 992 to PurchaseCouponFragment. The
                // result is forwarded under the fragment's simple class name.
                Class targetClazz = requestCode == 991 ?
                        PaymentSelectionFragment.class :
                        PurchaseCouponFragment.class;
                navigator.forwardActivityResult(targetClazz.getSimpleName(), requestCode, resultCode, data);
            }
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // If backButtonDefault is false, back always goes through the handler or default path. If
        // it is true, back finishes the activity with one back stack entry and pops with two.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1 || !backButtonDefault) {

            if (backHandler != null) {
                backHandler.logBackPressed();
            } else {
                // The analytics screen stack is popped before the default back handling runs.
                AnalyticsManager.getInstance().pop(this);
                super.onBackPressed();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        selectMenuItem(view.getId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeStyler.applyUbuntuFont(this);

        setContentView(R.layout.main_drawer);

        locationTracker = new LocationFetcher(this);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.left_drawer);
        header = findViewById(R.id.header);
        mainViewGroup = findViewById(R.id.main_view_group);

        // Stored credentials are loaded only when the database already holds a uid.
        if (HandyTicketDatabase.getInstance(this).hasUid()) {
            CipherManager.getInstance().loadCredentials();
        }

        int orgId = VerbundHolder.getVerbundId();

        UpdateManager updateChecker = getUpdateChecker();

        // Version storage, payment log check, offline region refresh and template request run only
        // when a region is configured. Both helpers test isTariffStructureOutdated before they
        // act.
        if (orgId != -1) {
            storeVersionIfOutdated(updateChecker);
            updateChecker.verifyPaymentLog();
            runUpdateIfNeeded(updateChecker);

            new UpdateTemplateManager(this, VerbundHolder.getVerbundId()).requestVersionTemplate();
        }

        // The app icon is cached in a static field, so it is loaded once per process.
        if (ConnectorRouter.defaultIcon == null) {
            ConnectorRouter.defaultIcon = getApplicationInfo().loadIcon(getPackageManager());
        }
        // The navigator must exist before handleAction and handleExtras run, because both call
        // into it.
        navigator = new NavigationManager(buildNavigationModel());

        Intent intent = getIntent();
        this.handleAction(intent.getAction());
        // True only when the extras switched organisation and the activity is finishing. In that
        // case the header, drawer, start fragment and check-in setup are skipped.
        if (handleExtras(intent.getExtras())) {
            return;
        }

        header.setBottomVisible(isDefaultMode());

        header.setHeaderClickListener(this);

        // onNavigateBack only rebuilds the drawer menu; it is called here for that side effect.
        this.onNavigateBack();
        navigator.showStartFragment(savedInstanceState);

        CheckInManager.INSTANCE.initialize();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A checkout action ends the handling here, and any extras of that intent are ignored.
        if (handleAction(intent.getAction())) return;

        Bundle b = intent.getExtras();
        if (b != null) {
            LogHelper.debug(getTag(), "withExtras");
            ExternalArguments arguments = ExternalArguments.fromBundle(b);

            if (!StringUtils.isBlank(arguments.getUrl())) {
                ServerUrls.restoreServerUrl(arguments.getUrl());
            }

            // Unlike handleExtras, this overwrites currentFragment unconditionally and does not
            // handle an external connector.
            currentFragment = ConnectorRouter.createFragmentForFunction(this, arguments.getStartWithFragment());
            navigator.setBackStackMode(arguments.getHideMainFragment());
            mode = arguments.getHideHeader();
        }
        // Set even when the intent has no extras, so the next onResume calls showNextFragment in
        // every case.
        fragmentPending = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the timer while paused means update checks run only between onResume and
        // onPause.
        stopTimer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1: {
                // Permission granted leads to a location request. A denial, or an empty result
                // array, shows the missing permission dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocation(null);
                } else {
                    ErrorDialogs.showNoLocationPermission(this);
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Branding and the status bar colour are applied again on every resume.
        onMenuClicked();
        onTitleChanged(null);

        this.onNavigateBack();

        if (fragmentPending) {
            fragmentPending = false;
            showNextFragment();
        }

        NotificationHandler.getInstance(this).refreshNotifications("");

        startBackgroundUpdate();
        checkForUpdates();

        startTimer();
    }

    @Override
    public void onStart() {
        super.onStart();
        ThemeStyler.applyUbuntuFont(this);

        // With at least one downloaded tariff, the active region from prefs becomes current and
        // its catalog XML is parsed into the tariff manager. Region data is requested only when
        // the catalog has no registration URL.
        if (HandyTicketDatabase.getInstance(this).countDownloadedTarifs() > 0) {

            int activeKvp = AppPrefs.getActiveKvp();
            VerbundHolder.setVerbundId(activeKvp);
            Catalog catalog = HandyTicketDatabase.getInstance(this).getTarif(activeKvp);

            ConnectorRouter.setTariffManager(AppConfig.getInstance(this, false));
            ConnectorRouter.getTariffManager(this).parseConfig(catalog.getXmlData());

            final String regUrl = catalog.getRegUrl();

            if (TextUtils.isEmpty(regUrl)) {
                new UpdateManager(this, null).requestKvpData(false);
            }
        } else {
            // With no tariffs, a connector region leads to the main menu. Otherwise region
            // selection is used if the manifest enables it, else currentFragment is left as it is.
            if (initialKvp != 0) {
                currentFragment = new MainMenuFragment();
            } else {
                if (ManifestConfig.getInstance(this).isRegionswahlEnabled()) {
                    currentFragment = new RegionSelectFragment();
                }
            }
        }

        // Runs on every start and consumes whatever currentFragment holds at this point.
        this.showNextFragment();
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStop switches to the monospace font, which is why onCreate and onStart apply the
        // Ubuntu font again.
        ThemeStyler.applyMonospaceFont();
    }

    public final void startTimer() {
        // Stops any running timer first, so repeated resumes never leave two timers checking at
        // once.
        stopTimer();

        refreshTimer = new Timer();
        refreshTask = new TimerTask() {

            @Override
            public void run() {
                HTDActivity.triggerUpdateCheck(HTDActivity.this);
            }
        };
        // The first check runs after 60 * 1000 = 60000 ms and then every 60000 ms at a fixed rate.
        refreshTimer.scheduleAtFixedRate(refreshTask, 60 * 1000, 60 * 1000);
    }

    public final void stopTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            // purge drops the cancelled tasks, and nulling both fields lets stopTimer be called
            // again harmlessly.
            refreshTimer.purge();
            refreshTimer = null;
        }
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    public final void toggleDrawer() {

        // The drawer toggles only when both the layout and the list view were found.
        if (drawerLayout != null && drawerList != null) {
            if (drawerLayout.isDrawerOpen(drawerList)) {
                drawerLayout.closeDrawer(drawerList);
            } else {
                drawerLayout.openDrawer(drawerList);
            }
        }
    }

    public final void checkForUpdates() {

        UpdateManager updateChecker = getUpdateChecker();
        updateChecker.requestManageNews(false);
    }

    @Override
    public void onTitleClicked(int value) {
        // Only the value 0 toggles the drawer; any other value is ignored.
        if (value == 0) {
            toggleDrawer();
        }
    }

    @Override
    public void onBackClicked() {
        if (header != null) {
            header.hideBottomView();
        }
    }

    @Override
    public void onMenuClicked() {
        // Download styling applies the header branding, a white main background and a status bar
        // in the button colour. The translucent flag is cleared and system bar drawing enabled
        // because setStatusBarColor has no effect without them.
        if (ManifestConfig.getInstance(this).isDownloadStyling()) {

            header.applyBranding();
            ThemeStyler.setWhiteBackground(this, mainViewGroup);

            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeStyler.getButtonColor(this));
        }
    }

    @Override
    public void onRetry() {
        if (header != null) {
            header.showBottomView(isDefaultMode());
        }
    }

    @Override
    public void onAction() {
        // The colour scheme is reloaded before the header, title and logo are refreshed, so they
        // pick up the new colours.
        ThemeStyler.loadColorScheme(this);
        this.onMenuClicked();
        this.onTitleChanged("");
        this.onSettingsClicked();
    }

    @Override
    public void navigateTo(@IdRes int target) {
        // Highlights the footer button with the given id; an id without a matching view is
        // ignored.
        android.view.View button = findViewById(target);
        if (button != null) {
            button.setBackgroundResource(R.drawable.footer_button_selected);
        }
    }

    public final boolean handleAction(String action) {

        // action_show_checkout opens the forced checkout dialog and action_suggest_checkout the
        // suggestion dialog. action_checkout opens the checkout fragment directly. It returns true
        // only for these three actions.
        if (action != null && (action.equals("action_show_checkout") || action.equals("action_suggest_checkout"))) {
            showCheckoutDialog(action.equals("action_show_checkout"));
            return true;
        }

        if (action != null && action.equals("action_checkout")) {
            navigator.showFragment(new CheckOutFragment());
            return true;
        }

        return false;
    }

    @Override
    public void onUpdate(TariffUpdateManager.UpdateTrigger trigger) {
        // Only an update from the background trigger sends the user to Home, and only while a
        // parameter selection is active.
        if (trigger.compareTo(TariffUpdateManager.UpdateTrigger.FROM_BACKGROUND) == 0 && ParamSelector.isSelectionActive()) {
            selectMenuItem(R.id.btn_Home);
        }
    }

    public final void runUpdateIfNeeded(UpdateManager updateChecker) {

        if (updateChecker.isTariffStructureOutdated()) {
            updateChecker.refreshOfflineOrgs();
        }
    }

    public final void finishWithConnector(ExternalConnector connector) {
        connector = ConnectorRouter.handleConnector(this, connector);

        LogHelper.debug(getTag(), "finishForResult!");

        // The connector processed by ConnectorRouter is returned to the caller under
        // EXTERNAL_CONNECTOR with RESULT_OK.
        Intent i = new Intent();
        i.putExtra("EXTERNAL_CONNECTOR", connector);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    @Override
    public void requestLocation(LocationFetcher.OnLocationReceived onLocationReceived) {
        locationTracker.fetchLocation(onLocationReceived);
    }

    @Override
    public void navigateToId(int id, Bundle payload) {
        navigator.navigateToId(id, payload);
    }

    @Override
    public void switchFragment(Fragment targetFragment, Switch2FragmentsArguments args) {

        // With null args the fragment is shown plainly. A nonzero target shows it and highlights
        // that footer button; otherwise the navigator applies the options.
        if (args == null) {
            navigator.showFragment(targetFragment);
        } else if (args.getTarget() != 0) {
            showFragment(targetFragment);
            navigateTo(args.getTarget());
        } else {
            navigator.showFragmentWithOptions(targetFragment, args);
        }
    }

    public final void showCheckoutDialog(final boolean confirmCheckout) {
        // The checkout notification is cancelled before either dialog is shown.
        NotificationHandler.getInstance(AppContext.getApplication()).cancelCheckoutNotification();
        if (confirmCheckout) {
            InfoDialogs.showCiboForceCheckout(this, new DefaultDialogListener() {
                @Override
                public void onDismiss() {
                    super.onDismiss();
                    // navigator is checked again because the dismiss callback runs later, when the
                    // dialog closes.
                    if (navigator != null) {
                        navigator.showFragment(new CheckoutSummaryFragment());
                    }
                }
            });
        } else {
            InfoDialogs.showCiboSuggestedCheckout(this, new DefaultDialogListener() {
                @Override
                public void onDismiss() {
                    super.onDismiss();
                    if (navigator != null) {
                        CheckInManager manager = CheckInManager.INSTANCE;
                        // Checkout from the notification happens only when it has a stop;
                        // otherwise dismissing the dialog does nothing more.
                        if (manager.getNotification() != null && manager.getNotification().getStop() != null) {
                            manager.checkOutFromNotification();
                            navigator.showFragment(new CheckoutSummaryFragment());
                        }
                    }
                }
            });

        }
    }

    @Override
    public void showFragment(Fragment targetFragment) {
        navigator.showFragment(targetFragment);
    }

    @Override
    public void cleanupBackstack(String className) {
        navigator.cleanupBackstack(className);
    }

    @Override
    public void handleResult(BaseFragment backHandler) {
        this.backHandler = backHandler;
    }

    @Override
    public void setBrightnessEnabled(boolean addModifier) {
        BrightnessManager.setScreenBrightness(this, addModifier);
    }

    /**
     * Returns true only when an organisation switch found no fragment and finished the activity.
     */
    public final boolean handleExtras(Bundle b) {
        if (b != null) {
            LogHelper.debug(getTag(), "withExtras");
            ExternalArguments arguments = ExternalArguments.fromBundle(b);

            if (!TextUtils.isEmpty(arguments.getUrl())) {
                ServerUrls.restoreServerUrl(arguments.getUrl());
            }

            navigator.setBackStackMode(arguments.getHideMainFragment());
            mode = arguments.getHideHeader();

            if (arguments.getExternalConnector() != null) {
                if (switchOrganisation(arguments.getExternalConnector())) {
                    return true; //skip further initialization when switching
                }
            }

            // A fragment already chosen, for example by switchOrganisation, is kept instead of the
            // one named in the extras.
            if (currentFragment == null) {
                currentFragment = ConnectorRouter.createFragmentForFunction(this, arguments.getStartWithFragment());
            }
        } else {
            LogHelper.debug(getTag(), "no Extras");
            // Without extras, any earlier fragment choice is dropped.
            currentFragment = null;
        }
        return false;
    }

    public final void storeVersionIfOutdated(UpdateManager updateChecker) {
        if (updateChecker.isTariffStructureOutdated()) {
            updateChecker.storeTariffStructureVersion();
        }
    }

    public final boolean switchOrganisation(ExternalConnector connector) {
        LogHelper.debug(getTag(), "Switch to Org: " + connector.getInitialKvp());

        // The tariff is switched to the connector's region before the fragment is built from the
        // connector.
        new TariffSwitcher(this, this).switchToOrg(connector.getInitialKvp());

        currentFragment = ConnectorRouter.createFragment(this, connector);
        initialKvp = connector.getInitialKvp();
        backButtonDefault = connector.isBackButtonDefault();

        ThemeStyler.setFontColorOverride(connector.getColor());

        // When the connector yields no fragment, the result goes back to the caller and true tells
        // onCreate to stop its setup.
        if (currentFragment == null) {
            finishWithConnector(connector);
            return true;
        }
        return false;
    }
}
