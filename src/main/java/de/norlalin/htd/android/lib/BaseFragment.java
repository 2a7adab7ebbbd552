/*
 * Shared base for the app's screens. It logs lifecycle steps under each subclass's screen name,
 * records a screen view with the analytics manager on resume, adds the main options menu, and
 * dismisses the tracked dialogs on pause. Navigation, header, refresh and system callbacks are
 * reached by casting the host activity, so that activity must implement those interfaces. Stored
 * preferences and the HandyTicketDatabase config table supply login state, the active KVP and the
 * bitmask of accepted AGB types. The remaining helpers build list headers, spinners and progress
 * dialogs that subclasses wire into their own views.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.analytics.AnalyticsManager;
import de.norlalin.htd.android.lib.api.oauth.LoginWebFragment;
import de.norlalin.htd.android.lib.api.oauth.Token;
import de.norlalin.htd.android.lib.callback.ProgressCallback;
import de.norlalin.htd.android.lib.cibo.CheckInManager;
import de.norlalin.htd.android.lib.cibo.CheckOutFragment;
import de.norlalin.htd.android.lib.cibo.CiboPurchaseFragment;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.flexticket.FlexTicketMenuFragment;
import de.norlalin.htd.android.lib.kvp.KvpRegion;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginArguments;
import de.norlalin.htd.android.lib.system.BrightnessListener;
import de.norlalin.htd.android.lib.system.Refreshable;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.ui.view.header.HeaderCallback;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TicketProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public abstract class BaseFragment extends Fragment implements DialogInterface.OnClickListener, ProgressCallback {

    /**
     * Last dialog created by onProgress. hideProgress dismisses it but keeps the reference, so
     * isShowing() is the way to tell whether it is still visible.
     */
    public Dialog progressDialog;

    public boolean dismissOnResume = false;

    public boolean isBusy = false;

    /**
     * Row data for menu lists, one map per row. addNoEntriesPlaceholder fills it with "icon" and
     * "title" keys.
     */
    public ArrayList<HashMap<String, Object>> menuEntries = null;

    /**
     * Dialogs that onPause dismisses, so neither stays on screen while the fragment is paused.
     * Subclasses assign them.
     */
    public AlertDialog pendingDialog = null;
    public AlertDialog subDialog = null;

    /**
     * Captured once, when the instance is created, so a later change of the device locale is not
     * seen by this field.
     */
    public Locale loc = Locale.getDefault();

    /**
     * The selected rows.
     *
     */
    public int[] selectedRows = null;

    /**
     * The current header view for each header kind ("abo", "aboDT", "cibo", "flex"). The
     * add*Header methods use it to remove the previous view before adding a new one.
     */
    public HashMap<String, View> headerViews = new HashMap<>();

    /**
     * Used as the log tag in lifecycle methods and as the analytics screen name. The value
     * "MainMenu" clears the analytics history in trackScreenView.
     */
    public abstract String getScreenName();

    /**
     * Show version info.
     */
    public void showVersionInfo() {

        // Nothing is shown when the fragment is detached, because DeviceInfo and AppConfig both
        // need the activity.
        FragmentActivity rActivity = getActivity();
        StringBuilder sb = new StringBuilder();

        if (rActivity != null) {
            DeviceInfo deviceInfo = DeviceInfo.getInstance(rActivity);

            // The KVP description is only included for a logged-in user and goes before the
            // version lines.
            if (isLoggedIn()) {
                sb.append(deviceInfo.describeKvp(getContext()));
                sb.append("\n");
            }

            // The app line shows the library version followed by the app version code in brackets,
            // for example 4.1(120).
            String libVersionString = "(" + deviceInfo.getAppVersionCode() + ")";
            String AndAppVersion = deviceInfo.getLibVersion();

            sb
                    .append(getString(R.string.lbl_VerInfo_App))
                    .append(": ")
                    .append(AndAppVersion).append(libVersionString).append("\n")
                    .append(getString(R.string.lbl_VerInfo_Struk))
                    .append(": ")
                    .append(deviceInfo.getConfigVersion())
                    .append("\n")
                    .append(getString(R.string.lbl_VerInfo_TM))
                    .append(": ")
                    .append(AppConfig.getInstance(rActivity).getVersion());

            InfoDialogs.createVersionDialog(rActivity, sb.toString());
        }
    }

    /**
     * Called from onResume. Reaching the main menu clears the analytics history first, so the
     * tracked path starts over there.
     */
    public final void trackScreenView() {

        String screenName = getScreenName();

        if ("MainMenu".equals(screenName)) {
            AnalyticsManager.getInstance().clear();
        }

        AnalyticsManager.getInstance().push(getActivity(), screenName);

    }

    /**
     * A null dialog is ignored. The field is not cleared after dismissing.
     */
    @Override
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        LogHelper.debug(getScreenName(), "onActivityCreated()");
    }

    /**
     * setHasOptionsMenu(true) is what makes the framework call onCreateOptionsMenu for this
     * fragment. Without it the main menu items never appear.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        LogHelper.debug(getTag(), "onCreate");
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        LogHelper.debug(getTag(), "onCreateOptionsMenu");
        // Each subclass inflates main_menu into the shared menu unless it overrides this method.
        inflater.inflate(R.menu.main_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LogHelper.debug(getScreenName(), "onCreateView()");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.debug(getScreenName(), "onDestroy()");

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogHelper.debug(getScreenName(), "onDestroyView()");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogHelper.debug(getScreenName(), "onDetach()");
    }

    /**
     * Returns true only for the quit and version-info items. Every other item is passed to the
     * superclass, so a subclass override can call super to keep these two actions.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        LogHelper.debug(getTag(), "onOptionsItemSelected");

        boolean res = false;

        // Finishing the activity needs an attached fragment. getActivity() would be null after
        // detach.
        if (item.getItemId() == R.id.menu_item_AppBeenden) {

            getActivity().finish();
            res = true;
        } else if (item.getItemId() == R.id.menu_item_VerInfo) {
            showVersionInfo();
            res = true;

        }

        if (!res) {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.debug(getTag(), "onPause");

        // Both fields are only dismissed, not cleared, so a later dismiss on the same dialog is
        // harmless.
        if (null != pendingDialog) {
            pendingDialog.dismiss();
        }

        if (null != subDialog) {
            subDialog.dismiss();
        }

    }

    /*
     * Progress callback
     */
    @Override
    public void onProgress(String message) {

        // Closes a visible progress dialog before creating a new one, so repeated progress calls
        // never stack dialogs.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        Context context = getContext();
        // The message argument is not shown; a generic working dialog is used. Without a context
        // no new dialog is made, and the field keeps the old, already dismissed dialog.
        if (context != null) {
            // use 'Working'instead of message
            progressDialog = ProgressDialogs.createWorkingDialog(context);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        LogHelper.debug(getScreenName(), "onResume");
        // Screen views are tracked on every resume, including when returning from another screen
        // or from the background.
        trackScreenView();
    }

    @Override
    public void onStart() {
        super.onStart();
        LogHelper.debug(getScreenName(), "onStart()");
    }

    @Override
    public void onStop() {
        super.onStop();
        LogHelper.debug(getScreenName(), "onStop()");
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }

    public String getSubtitle() {
        return "";
    }

    /**
     * The KVP comes from the "pkvp" config value. If that value is missing, not a number or 0, the
     * active KVP from preferences is used instead (Integer.parseInt throws NumberFormatException
     * for null as well). The URL is that tariff's registration URL with "register.flow" removed
     * and "agb.html" appended, so "base/register.flow" becomes "base/agb.html".
     */
    public String getAgbUrl() {

        int kvpId = 0;

        try {
            kvpId = Integer.parseInt(HandyTicketDatabase.getInstance(getActivity()).getConfigValue("pkvp"));
        } catch (NumberFormatException ignored) {
        }

        if (kvpId == 0) {
            kvpId = getActiveKvp();
        }

        String baseUrl = HandyTicketDatabase.getInstance(getActivity()).getTarif(kvpId).getRegUrl().replace("register.flow", "");

        return baseUrl + "agb.html";
    }

    /**
     * Returns 0 when no KVP has been stored under "ACTIVE_KVP".
     */
    public final int getActiveKvp() {
        return AppPrefs.getPreferences().getInt("ACTIVE_KVP", 0);
    }

    /**
     * Returns null only when detached. An attached activity that does not implement SystemListener
     * causes a ClassCastException.
     */
    @Nullable
    public SystemListener getSystemListener() {
        Activity ta = getActivity();

        if (ta != null) {
            return (SystemListener) ta;
        }

        return null;
    }

    /**
     * Same result as getSystemListener.
     */
    @Nullable
    public SystemListener getSystemCallbackA() {
        return getSystemListener();
    }

    @Nullable
    public SystemListener getSystemCallback() {
        return getSystemListener();
    }

    /**
     * Casts the host activity to BrightnessListener, with the same null and ClassCastException
     * behaviour as getSystemListener.
     */
    @Nullable
    public BrightnessListener getSystemCallbackB() {
        Activity ta = getActivity();

        if (ta != null) {
            return (BrightnessListener) ta;
        }

        return null;
    }

    /**
     * The conditions are checked top to bottom and the first match decides the logo. If no KVP
     * matches, the default eTariff logo is returned.
     */
    public int getCiboLogoRes() {
        if (KvpRegion.isActiveKvpWestfalen()) {
            return R.drawable.ic_cibo_bsm;
        } else if (KvpRegion.isKvpId(57L) ||
                KvpRegion.isKvpId(6015L) ||
                KvpRegion.isKvpId(50L) ||
                KvpRegion.isKvpId(40L)) {
            return R.drawable.ic_etariff_vrr;
        } else if (KvpRegion.isKvpId(40L)) {
            return R.drawable.ic_cibo_dvg;
        } else if (KvpRegion.isKvpId(6378L)) {
            return R.drawable.ic_cibo_gt;
        } else if (KvpRegion.isKvpId(50L)) {
            return R.drawable.ic_cibo_neuss;
        } else if (KvpRegion.isKvpId(6015L)) {
            return R.drawable.ic_cibo_vgv;
        } else if (KvpRegion.isKvpId(54L)) {
            return R.drawable.ic_cibo_wsw;
        } else if (KvpRegion.isKvpId(6079L)) {
            return R.drawable.ic_etariff_westfalen;
        }
        return R.drawable.ic_cibo_default;
    }

    /**
     * Casts the host activity to Refreshable. Returns null only when the fragment is detached.
     */
    @Nullable
    public Refreshable getRefreshable() {
        Activity ta = getActivity();

        if (ta != null) {
            return (Refreshable) ta;
        }

        return null;
    }

    /**
     * Returns null when detached. Callers such as openFragment and the header click handlers
     * dereference the result without a check.
     */
    @Nullable
    public Navigator getNavigationListener() {
        Activity ta = getActivity();

        if (ta != null) {
            return (Navigator) ta;
        }

        return null;
    }

    /**
     * Falls back to the stored token's access token when the stored PIN is blank. If there is no
     * token either, the blank stored value (default "") is returned.
     */
    public String getStoredPin() {
        String pin = AppPrefs.getPreferences().getString("STORED_PIN", "");

        if (StringUtils.isBlank(pin)) {
            Token token = AppPrefs.getStoredToken();
            if (token != null) {
                pin = token.getAccessToken();
            }
        }
        return pin;
    }

    /**
     * Parameter 0 of the current selection is passed through AppPrefs.log2 to find the AppConfig
     * item. The result is "" when no item is found.
     */
    public String getActiveTicketName() {
        long kvpValue = ConnectorRouter.getSelection().getParam(0);
        TicketProperties kvpTicketProperty = AppConfig.getInstance(getActivity()).getItem(0, AppPrefs.log2(kvpValue));
        return kvpTicketProperty == null ? "" : kvpTicketProperty.getUnit();
    }

    /**
     * Starts the activity through the host activity and does nothing when detached, instead of
     * letting Fragment.startActivity throw for a fragment that is not attached.
     */
    @Override
    public void startActivity(Intent intent) {
        Activity activity = getActivity();
        if (null != activity) {
            activity.startActivity(intent);
        }
    }

    /**
     * navTo "back" tells the login screen to return to the previous screen after login.
     */
    public void startLoginWithPin() {

        navigateTo(LoginWebFragment.Companion.newInstance(new LoginArguments.Builder()
                .setMessage(getString(R.string.msg_login_with_pin))
                .setNavTo("back")
                .build()));
    }

    /**
     * Only works when some view in the activity has focus. Needs an attached activity.
     */
    public void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Counts as logged in if either a stored OAuth token or a database UID exists.
     */
    public boolean isLoggedIn() {
        return AppPrefs.getStoredToken() != null || HandyTicketDatabase.getInstance(getActivity()).hasUid();
    }

    /**
     * Adds the no entries place holder.
     */
    public void addNoEntriesPlaceholder() {

        // Only acts while menuEntries is null. An existing list, even an empty one, is left
        // unchanged, so the placeholder is never added twice.
        if (null == menuEntries) {

            menuEntries = new ArrayList<>();

            HashMap<String, Object> noEntryMap = new HashMap<>();
            noEntryMap.put("icon", 0);
            noEntryMap.put("title", getString(R.string.msg_NoEntries));

            menuEntries.add(noEntryMap);
        }

    }

    public void logBackPressed() {
        LogHelper.debug(getScreenName(), "onBackPressed");
    }

    /**
     * Implicit broadcast with a fixed action and category. Receivers must declare both to get it.
     * Needs an attached context.
     */
    public void sendClipTicketBroadcast() {
        Intent intent = new Intent("clip_ticket_action");
        intent.addCategory("clip_ticket_category");
        getContext().sendBroadcast(intent);
    }

    /**
     * Reads the accepted-AGB bitmask from config (an empty value counts as 0), ORs in the current
     * selection's AGB type and writes the result back. For example, stored 1 and type 4 give 5. A
     * non-numeric stored value makes parseInt throw.
     */
    public void updateAgbFlags() {
        String flagString = HandyTicketDatabase.getInstance(getActivity()).getConfigValue("agbs");
        int flags = Integer.parseInt(TextUtils.isEmpty(flagString) ? "0" : flagString);
        LogHelper.info(getScreenName(), "flags: " + flags);
        LogHelper.info(getScreenName(), "ticket agb typ: " + ConnectorRouter.getSelection().getAgbType());
        flags = flags | ConnectorRouter.getSelection().getAgbType();
        HandyTicketDatabase.getInstance(getActivity()).setConfigValue("agbs", String.valueOf(flags));
    }

    /**
     * With removeLast the current top back-stack entry is popped first, so the new fragment takes
     * its place instead of stacking on top. The pop is queued by the fragment manager and the
     * navigator call follows it.
     */
    public void openFragment(Fragment fragment, boolean removeLast) {

        FragmentActivity fa = getActivity();

        if (null != fa) {

            if (removeLast) {
                fa.getSupportFragmentManager().popBackStack();
            }

            getNavigationListener().showFragment(fragment);
        }
    }

    /**
     * True when any bit of the current selection's AGB type is set in the stored mask. With mask
     * 5, type 4 gives true, type 2 gives false, and type 0 always gives false.
     */
    public boolean hasAgbFlag() {
        String flagString = HandyTicketDatabase.getInstance(getActivity()).getConfigValue("agbs");
        int flags = Integer.parseInt(TextUtils.isEmpty(flagString) ? "0" : flagString);
        LogHelper.info(getScreenName(), "flags: " + flags);
        LogHelper.info(getScreenName(), "ticket agb typ: " + ConnectorRouter.getSelection().getAgbType());
        return (flags & ConnectorRouter.getSelection().getAgbType()) > 0;
    }

    /**
     * tarifNames supplies the shown labels and tarifKeys the matching keys at the same index; prev
     * is the key to preselect. With removeFirst, position 0 stays the closed spinner's value but
     * is hidden from the drop-down list.
     */
    public void setupSpinner(Spinner spinner, String prev, String[] tarifKeys, String[] tarifNames, boolean removeFirst) {

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, tarifNames) {

            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {

                View dropDownView;

                // The hidden first entry is a zero-height TextView that is GONE, so it takes no
                // space in the drop-down list.
                if (removeFirst && position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setMaxHeight(0);
                    tv.setVisibility(View.GONE);
                    dropDownView = tv;
                } else {
                    // Passing null instead of convertView makes the adapter inflate a fresh row,
                    // so the hidden placeholder from position 0 is never reused for a visible
                    // position.
                    dropDownView = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return dropDownView;
            }
        };

        // The drop-down rows use simple_spinner_item, while the closed spinner uses spinner_item
        // from the constructor.
        adapter.setDropDownViewResource(R.layout.simple_spinner_item);

        spinner.setAdapter(adapter);

        // initialize
        int selection = indexOfValue(tarifKeys, prev);
        // When prev matches no key, the spinner stays at its default position 0 and only a log
        // line is written.
        if (selection >= 0) {
            spinner.setSelection(selection);
        } else {
            LogHelper.info(getScreenName(), "Init spinner for " + prev);
        }
    }

    /**
     * Returns the index of the last key equal to tarifPrev, because the loop does not stop at the
     * first match, or -1 when none matches. A null tarifPrev gives -1. A null element in tarifKeys
     * throws.
     */
    public int indexOfValue(String[] tarifKeys, String tarifPrev) {

        int value = -1;
        for (int i = 0; i < tarifKeys.length; i++) {
            if (tarifKeys[i].equals(tarifPrev)) {
                value = i;
            }
        }
        return value;
    }

    /**
     * Both arrays must have room for the map's size plus one: index 0 is the "-" key with
     * firstEntry, and the map entries follow in the map's iteration order. A map with two entries
     * needs arrays of length 3, and a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public void fillSpinnerArrays(Map<String, String> tarifNamen, String[] tarifKeys, String[] tarifNames, String firstEntry) {
        Iterator<String> it = tarifNamen.keySet().iterator();
        int itr = 0;
        // Map entries are written from index 1 on, leaving index 0 for the first entry.
        itr++;

        tarifKeys[0] = "-";
        tarifNames[0] = firstEntry;

        while (it.hasNext()) {
            tarifKeys[itr] = it.next();
            tarifNames[itr] = tarifNamen.get(tarifKeys[itr]);
            itr++;
        }
    }

    /**
     * Does nothing when the fragment is detached.
     */
    public void navigateTo(Fragment fragment) {
        Navigator navigationListener = getNavigationListener();
        if (null != navigationListener) {
            navigationListener.showFragment(fragment);
        }
    }

    /**
     * Passes the route to the navigator's back-stack cleanup. Does nothing when detached.
     */
    public void navigateToRoute(String route) {
        Navigator navigationListener = getNavigationListener();
        if (null != navigationListener) {
            navigationListener.cleanupBackstack(route);
        }
    }

    /**
     * Requires the host activity to implement HeaderCallback. After changing the title it always
     * calls onSettingsClicked as well.
     */
    public void setHeaderTitle(String title) {
        FragmentActivity activity = getActivity();
        if (null != activity) {
            HeaderCallback headerCallback = (HeaderCallback) activity;
            headerCallback.onTitleChanged(title);
            headerCallback.onSettingsClicked();
        }
    }

    public void addAboHeader(final ListView listView, final boolean isTariff) {
        // Separate keys let the tariff and the normal subscription headers exist in the same list
        // at the same time.
        String key = isTariff ? "aboDT" : "abo";

        // Removes the header added by an earlier call, so rebuilding the list does not stack
        // duplicate headers.
        if (headerViews.containsKey(key)) {
            View oldView = headerViews.get(key);
            listView.removeHeaderView(oldView);
        }

        View view = LayoutInflater.from(getContext()).inflate(isTariff ? R.layout.menu_row_dt_abo : R.layout.menu_row_text_only, null);
        // Tags 11, 12 and 16 mark the subscription, eTariff and flex headers.
        view.setTag(Integer.valueOf(11));
        TextView title = view.findViewById(R.id.txt_title);
        title.setText(isTariff ? R.string.lbl_dt_abonement : R.string.lbl_abonement);

        headerViews.put(key, view);
        listView.addHeaderView(view);

        view.setOnClickListener(view1 -> {

            // Logged-in users go straight to the menu item. Everyone else goes to login with a
            // navTo target of "dt_abo" or "abo", so the login screen can continue to the matching
            // subscription.
            if (isLoggedIn()) {
                getNavigationListener().selectMenuItem(isTariff ? 881 : 660);

            } else {
                navigateTo(LoginWebFragment.Companion.newInstance(new LoginArguments.Builder()
                        .setMessage(getString(R.string.msg_login_with_pin))
                        .setNavTo(isTariff ? "dt_abo" : "abo")
                        .build()));
            }
        });
    }

    /**
     * The header shows a check-out label while checked in and a check-in label otherwise, together
     * with the logo chosen by getCiboLogoRes.
     */
    public void addCiboHeader(final ListView listView) {
        String key = "cibo";

        if (headerViews.containsKey(key)) {
            View oldView = headerViews.get(key);
            listView.removeHeaderView(oldView);
        }

        // Read once while the header is built. The click handler uses this captured value, so the
        // header's action only follows check-in changes after addCiboHeader runs again.
        boolean isCheckedIn = CheckInManager.INSTANCE.isCheckedIn();

        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_header_cibo, null);
        view.setTag(Integer.valueOf(12));

        headerViews.put(key, view);

        TextView titleTextView = view.findViewById(R.id.txt_title);
        titleTextView.setText(isCheckedIn ? de.norlalin.htd.android.lib.R.string.lbl_etariff_checkout : de.norlalin.htd.android.lib.R.string.lbl_etariff_checkin);
        titleTextView.setTypeface(titleTextView.getTypeface(), Typeface.BOLD);

        ImageView eTarifLogo = view.findViewById(R.id.etarif_logo);
        eTarifLogo.setImageResource(getCiboLogoRes());

        view.setOnClickListener(view1 -> {
            if (isCheckedIn) {
                if (isLoggedIn()) {
                    // A check-out is only opened when AppPrefs also reports a check-in. If
                    // CheckInManager says checked in but AppPrefs does not, the user sees the
                    // other-region error instead.
                    if (AppPrefs.isCheckedIn()) {
                        navigateTo(new CheckOutFragment());
                    } else {
                        ErrorDialogs.showErrorMessage(getContext(), getString(R.string.text_error_checkin_another_region));
                    }

                } else {
                    startLoginWithPin();
                }
            } else {
                // Purchase needs the eTariff AGB to be confirmed first. If it is not, the AGB
                // dialog is shown and the purchase screen opens only when the callback gets true.
                if (AppPrefs.isCiboAgbConfirmed()) {
                    navigateTo(new CiboPurchaseFragment());
                } else {
                    InfoDialogs.showCiboAgb(getContext(), aBoolean -> {
                        if (aBoolean) {
                            navigateTo(new CiboPurchaseFragment());
                        }
                    });
                }
            }
        });

        listView.addHeaderView(view);
    }

    /**
     * Same remove-and-replace pattern as the other headers. The flex menu opens only for logged-in
     * users; otherwise the PIN login is started.
     */
    public void addFlexHeader(final ListView listView) {
        String key = "flex";

        if (headerViews.containsKey(key)) {
            View oldView = headerViews.get(key);
            listView.removeHeaderView(oldView);
        }

        View view = LayoutInflater.from(getContext()).inflate(R.layout.menu_row_text_only, null);
        view.setTag(Integer.valueOf(16));
        TextView title = view.findViewById(R.id.txt_title);
        title.setText(R.string.lbl_flex_ticket);

        headerViews.put(key, view);
        listView.addHeaderView(view);

        view.setOnClickListener(view1 -> {

            if (isLoggedIn()) {
                navigateTo(new FlexTicketMenuFragment());

            } else {
                startLoginWithPin();
            }
        });
    }

    /**
     * Searches the whole activity's view hierarchy, not only this fragment's view. The result is
     * cast to whatever type the caller expects, so a wrong type shows up as a ClassCastException
     * at the call site. Needs an attached activity.
     */
    public <T extends View> T findViewOf(int id) {
        return getActivity().findViewById(id);
    }

    /**
     * Empty default for the dialog click listener. Subclasses that pass this fragment as a dialog
     * listener override it.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
