/*
 * Routes all screen changes of one host activity. navigateToId maps a menu or resource id to a
 * fragment, an external activity, a browser or a dialog. Most fragment paths end in
 * switchFragment, which replaces the fragment in the main view group and decides how the back
 * stack is handled. The shared backStackMode field steers that decision, and
 * showFragmentWithOptions swaps it for a single call. The host configuration supplies the
 * activity, navigation type, settings and navigation view. showStartFragment adds the first menu
 * fragment only when no saved state is given and then launches the splash screen.
 */
package de.norlalin.htd.android.lib.navigation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.norlalin.htd.android.lib.AppInitializer;
import de.norlalin.htd.android.lib.AssignTokenFragment;
import de.norlalin.htd.android.lib.AuskunftMainFragment;
import de.norlalin.htd.android.lib.ChangePersonalDataFragment;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.DirectPurchaseCardFragment;
import de.norlalin.htd.android.lib.FavoritesFragment;
import de.norlalin.htd.android.lib.HilfeFragment;
import de.norlalin.htd.android.lib.MainMenuFragment;
import de.norlalin.htd.android.lib.PaymentSelectionFragment;
import de.norlalin.htd.android.lib.PinForgotFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.RegionSelectFragment;
import de.norlalin.htd.android.lib.SplashActivity;
import de.norlalin.htd.android.lib.TicketListFragment;
import de.norlalin.htd.android.lib.VbaSettingsScreen;
import de.norlalin.htd.android.lib.WebFragment;
import de.norlalin.htd.android.lib.abo.AboDTManagementFragment;
import de.norlalin.htd.android.lib.abo.AboManagementFragment;
import de.norlalin.htd.android.lib.abo.AboWebFragment;
import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.api.oauth.LoginWebFragment;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.config.ManifestConfig;
import de.norlalin.htd.android.lib.coupons.CouponMenuFragment;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;
import de.norlalin.htd.android.lib.navigation.bundle.registration.RegistrationArguments;
import de.norlalin.htd.android.lib.navigation.bundle.switch2fragments.Switch2FragmentsArguments;
import de.norlalin.htd.android.lib.navigation.model.NavigationConfig;
import de.norlalin.htd.android.lib.pauswahl.ProductReadyFragment;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment2;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.CredentialStore;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TariffSwitcher;
import de.norlalin.htd.android.lib.wswabo.AboMenuFragment;
import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.payment.logpay.ui.RegisterUserFragment;
import de.norlalin.htd.android.payment.logpay.ui.SettingsListFragment;

/**
 * Implements control over the navigation of the whole application. On is
 * responsible for switching between fragments, anf activities. All interfaces
 * are application specific.
 */
public final class NavigationManager {

	/**
	 * The activity is fetched from the host on each call rather than stored here.
	 */
	public final NavigationConfig host;

	/**
	 * Starts as TRANSIT_NONE, which is 0. switchFragment adds to the back stack in every mode
	 * except 1, while showStartFragment skips the back stack only when the mode equals
	 * TRANSIT_NONE.
	 */
	public int backStackMode = FragmentTransaction.TRANSIT_NONE;

	private static final String TAG = "NavigationManager";

	/**
	 * Creates a new {@link NavigationManager} with the given {@link NavigationConfig}
	 *
	 * @param host
	 */
	public NavigationManager(final NavigationConfig host) {
		this.host = host;
	}

	/**
	 * Switch to a given section of the application.
	 *
	 * @param id
	 */
	public void navigateTo(@IdRes int id) {
		navigateToId(id, null);
	}

	/**
	 * Replace / update current fragment with new one
	 * @param fragment to show
	 * @param args Configuration for new fragment
	 */
	public void showFragmentWithOptions(final Fragment fragment, final Switch2FragmentsArguments args) {
		// Without a flag, the arguments go straight to switchFragment, including their
		// clear-backstack option. With a flag, true selects mode 0 (put on the back stack) and
		// false selects mode 1 (keep off it) for this one fragment, and the earlier mode is
		// restored afterwards. That branch goes through showFragment, which passes null arguments,
		// so clear-backstack is not applied there.
		if (null == args || null == args.getFlag()) {
			switchFragment(fragment, args);
		} else {
			final int tmpBackStack = backStackMode;
			backStackMode = args.getFlag() ? 0 : 1;
			showFragment(fragment);
			backStackMode = tmpBackStack;
		}
	}

	/**
	 * Opens the external main activity via an external connector, or the
	 * fallback URL in a browser if it cannot be resolved.
	 */
	public final void openMainActivity() {
		Activity activity = this.host.getActivity();

		final String MAIN_CLASS_NAME = "de.norlalin.htd.android.MainActivity";
		final String MAIN_PACKAGE_NAME = "de.norlalin.htd.android";
		Intent extIntent = new Intent("de.norlalin.htd.android.MainActivity");
		extIntent.setClassName(MAIN_PACKAGE_NAME, MAIN_CLASS_NAME);
		ExternalConnector ec = new ExternalConnector();
		ec.setStartFunction(ExternalConnector.FUNKTION_REGIONSWAHL);
		extIntent.putExtra("EXTERNAL_CONNECTOR", ec);
		// If no activity matches the explicit component, the Play Store URL is opened instead.
		if (canResolveIntent(extIntent)) {
			activity.startActivity(extIntent);
		} else {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse(ServerUrls.ExternalLinks.getPlayStoreUrl()));
			activity.startActivity(browserIntent);
		}
	}

	/**
	 * The current activity will be closed and an external connector will be
	 * started.
	 */
	public final void finishAndLaunchIntent() {

		Activity activity = this.host.getActivity();

		String finishIntentPackage = ManifestConfig.getInstance(activity).getFinishButtonPackage();
		String finishIntentClass = ManifestConfig.getInstance(activity).getFinishButtonClass();

		if (StringUtils.isValid(finishIntentClass)) {
			LogHelper.info(TAG, "finishIntentClass: " + finishIntentClass);

			// Without a configured package, the class name up to its last dot is used, so a.b.Main
			// gives a.b.
			if (!StringUtils.isValid(finishIntentPackage)) {
				finishIntentPackage = finishIntentClass.substring(0, finishIntentClass.lastIndexOf('.'));
			}

			LogHelper.info(TAG, "finishPackage: " + finishIntentPackage);

			Intent extIntent = new Intent(finishIntentClass);
			extIntent.setClassName(finishIntentPackage, finishIntentClass);
			extIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			ExternalConnector ec = new ExternalConnector();
			ec.setStartFunction(ExternalConnector.FUNKTION_EXT_HOMESCREEN);
			extIntent.putExtra("EXTERNAL_CONNECTOR", ec);
			if (canResolveIntent(extIntent)) {
				activity.startActivity(extIntent);
			} else {
				LogHelper.error(TAG, "keine passende Activity gefunden: " + finishIntentClass + " / " + finishIntentPackage);
			}
		}
		// The activity is finished in every case, also when no class is configured or the intent
		// did not resolve.
		activity.finish();
	}

	public final void showRegionDialog() {
		InfoDialogs.showHtRegionInfo(host.getActivity(), new DefaultDialogListener() {
			@Override
			public void onDismiss() {
				// Dismissing the dialog retries navigation with the regions id, which passes the
				// no-tariff check in navigateToId.
				navigateTo(R.id.btn_Regionen);
			}
		});
	}

	public void navigateToId(int id, final Bundle bundle) {

		final FragmentActivity activity = this.host.getActivity();
		int orgCode = this.host.getNavigationType();

		// With no downloaded tariffs, a nonzero navigation type switches to that organisation and
		// navigation goes on. Otherwise every target except the region screen is replaced by the
		// region dialog.
		if (HandyTicketDatabase.getInstance(activity).countDownloadedTarifs() == 0) {
			if (0 != orgCode) {
				new TariffSwitcher(activity, host.getSettings()).switchToOrg(orgCode);
			} else if (id != R.id.btn_Regionen) {
				showRegionDialog();
				return;
			}
		}

		boolean selectMenu = true;

		// Selection mode is switched on only for the ticket purchase target and off for all
		// others.
		ParamSelector.setSelectionActive(id == R.id.btn_TicketKauf);

		// Stays null for any id not matched below; then nothing is shown and no menu item is
		// selected.
		BaseFragment nextFrag = null;

		if (id == R.id.btn_Home) {
			// Home row.
			nextFrag = new MainMenuFragment();

		} else if (id == R.id.btn_Mehr) {
			nextFrag = new MainMenuFragment();

		} else if (id == R.id.btn_Auskunft) {
			AuskunftManager.reset();
			nextFrag = new AuskunftMainFragment();

		} else if (id == R.id.btn_Konto) {

			nextFrag = SettingsListFragment.newInstance(0);

		} else if (id == R.id.btn_login) {
			nextFrag = new LoginWebFragment();
			selectMenu = false;

		} else if (id == R.id.btn_TicketKauf) {
			// A connector extra that came from an external connection is removed before the
			// purchase screen, so later reads of the intent no longer see it.
			clearConnectorExtra(activity);
			AuskunftManager.reset();
			// Whether a first-screen config exists decides which of the two product selection
			// fragments is shown.
			if (null != AppConfig.getInstance(activity).getScreen1()) {
				nextFrag = new ProductSelectionFragment2();
			} else {
				nextFrag = new ProductSelectionFragment();
			}
			AnalyticsEvents.logViewItemList("catalog");
		} else if (id == R.id.btn_GekaufteTickets) {
			// Kaufhistorie

			nextFrag = new TicketListFragment();
			AnalyticsEvents.logViewItemList("bought_tickets_list");

		} else if (id == R.id.btn_Favoriten) {
			nextFrag = new FavoritesFragment();

		} else if (id == R.id.btn_Hilfe) {
			nextFrag = new HilfeFragment();

		} else if (id == R.id.btn_Mitteilungen) {
			nextFrag = new AppInitializer();

		} else if (id == R.id.btn_Regionen) {
			nextFrag = new RegionSelectFragment();

		} else if (id == R.string.title_Daten_aendern) {
			nextFrag = new ChangePersonalDataFragment();
			Bundle args = new Bundle();
			// The stored PIN is handed to the edit screen through its arguments.
			args.putString("pin", CredentialStore.getStoredPin());
			nextFrag.setArguments(args);

		} else if (id == 660) {
			nextFrag = new AboManagementFragment();

		} else if (id == 881) {
			nextFrag = AboWebFragment.newInstance();

		} else if (id == 882) {
			nextFrag = new AboDTManagementFragment();

		} else if (id == 880) {
			// Pops the top back stack entry before the registration screen is shown. A bundle,
			// when given, supplies the registration arguments and is read again below as switch
			// arguments.
			activity.getSupportFragmentManager().popBackStack();
			if (bundle == null) {
				nextFrag = new RegisterUserFragment();
			} else {
				nextFrag = RegisterUserFragment.newInstance(RegistrationArguments.fromBundle(bundle));
			}

		} else if (id == R.string.title_PIN_vergessen) {
			nextFrag = new PinForgotFragment();
			selectMenu = false;

		} else if (id == R.string.title_app_cfg) {
			nextFrag = new VbaSettingsScreen();
			selectMenu = false;

		} else if (id == R.id.btn_Indiv) {
			// Branches that return here open a browser, open an external activity or finish the
			// activity, so no fragment is shown and the menu selection does not change.
			openConfigUrl();
			return;

		} else if (id == R.string.menu_Facebook) {
			WebFragment frag = new WebFragment();
			frag.setTitle(activity.getString(id));
			frag.setUrl(ServerUrls.SocialLinks.getFacebookUrl());
			nextFrag = frag;

		} else if (id == R.string.menu_Twitter) {
			WebFragment frag = new WebFragment();
			frag.setTitle(activity.getString(id));
			frag.setUrl(ServerUrls.SocialLinks.getTwitterUrl());
			nextFrag = frag;

		} else if (id == R.string.btn_direktkauf) {
			nextFrag = new PaymentSelectionFragment();
			selectMenu = false;

		} else if (id == R.string.pay_credicard_3d) {
			nextFrag = new DirectPurchaseCardFragment();
			selectMenu = false;

		} else if (id == R.id.btn_Finish) {
			finishAndLaunchIntent();
			return;

		} else if (id == R.id.btn_ExtRegionen) {
			openMainActivity();
			return;

		} else if (id == R.string.title_assign_token) {
			nextFrag = new AssignTokenFragment();
			selectMenu = false;

		} else if (id == R.id.htd_frag_mobilepayment_purchase_btn) {
			nextFrag = new ProductReadyFragment();
			selectMenu = false;

		} else if (id == R.string.lbl_abo) {
			nextFrag = new AboMenuFragment();

		} else if (id == R.string.lbl_coupons) {
			nextFrag = new CouponMenuFragment();
		}

		if (nextFrag != null) {

			// A bundle is read as switch arguments for every target, not only for registration.
			if (null != bundle) {
				showFragmentWithOptions(nextFrag, Switch2FragmentsArguments.fromBundle(bundle));
			} else {
				showFragment(nextFrag);
			}

			// Targets that cleared selectMenu, such as login and PIN recovery, leave the
			// navigation view selection unchanged.
			if (selectMenu) {
				host.getNavigationView().navigateTo(id);
			}
		}

	}

	/**
	 * Sets the initial start fragment for the app if this is the first time
	 * presenting, and brings up the "app start" splash screens.
	 *
	 * @param savedInstanceState
	 */
	public void showStartFragment(final Bundle savedInstanceState) {
		// A non-null state means the activity is being recreated and the fragment manager restores
		// its fragments, so adding another menu fragment and relaunching the splash is skipped.
		if (null == savedInstanceState) {

			FragmentTransaction transaction = host.getActivity().getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.main_view_group, new MainMenuFragment());

			// This test compares against TRANSIT_NONE, while switchFragment tests for mode 1.
			if (this.backStackMode == FragmentTransaction.TRANSIT_NONE) {
				transaction.disallowAddToBackStack();
			}

			// Allowing state loss lets the commit go ahead even after the activity state was
			// saved, but that change may then be lost on restore.
			transaction.commitAllowingStateLoss();

			startSplash();
		}
	}

	/**
	 * Set the current backstack mode. It affects all newly shown
	 * {@link Fragment}s.
	 *
	 * @param bstMode
	 *            The mode.
	 */
	public void setBackStackMode(int bstMode) {
		this.backStackMode = bstMode;
	}

	public final void openConfigUrl() {
		final String url = AppConfig.getInstance(host.getActivity()).getInfoEntry().getUrl();
		openUrl(url);
	}

	/**
	 * Show a browser for the given URL
	 *
	 * @param url
	 */
	public void openUrl(final String url) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		final Context context = host.getActivity();
		try {
			context.startActivity(i);
		} catch (ActivityNotFoundException e) {
			// When no app can show the URL, a short toast is shown instead of the exception
			// propagating.
			Toast.makeText(context, R.string.msg_no_activity_found, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Replace the current visible fragment with the new one.
	 *
	 * @param fragment
	 */
	public void showFragment(final Fragment fragment) {
		showFragmentWithOptions(fragment, null);
	}

	/**
	 * Replace the current visible fragment with the new one.
	 *
	 * @param fragment
	 */
	public final void switchFragment(final Fragment fragment, final Switch2FragmentsArguments args) {
		if (fragment != null) {
			LogHelper.info(TAG, "switch2Next " + fragment.getClass().getSimpleName());
			// The back stack is emptied before the new transaction is built.
			if (args != null && args.getClearBackstack()) {
				cleanupBackstack(fragment.getClass().getSimpleName());
			}

			// Update the main view with the fragment
			FragmentTransaction transaction = this.host.getActivity().getSupportFragmentManager().beginTransaction();
			// Tagging with the simple class name lets forwardActivityResult find the fragment by
			// that name later.
			transaction.replace(R.id.main_view_group, fragment, fragment.getClass().getSimpleName());
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

			// mode 1 keeps the new fragment off the back stack
			if (this.backStackMode == 1) {
				transaction.disallowAddToBackStack();
			} else {
				// The full class name becomes the name of the back stack entry.
				transaction.addToBackStack(fragment.getClass().getName());
			}

			transaction.commitAllowingStateLoss();

			// This pop is queued after the commit above, because both go through the fragment
			// manager's pending-action queue.
			if (fragment instanceof MainMenuFragment) {
				this.cleanupBackstack(MainMenuFragment.class.getSimpleName());
			}
		}
	}

	/**
	 * Forwards an activity result to the visible fragment with the given tag.
	 */
	public void forwardActivityResult(final String fragmentTag, final int requestCode, final int resultCode,
			final Intent data) {

		FragmentManager fm = host.getActivity().getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(fragmentTag);
		// A result reaches the fragment only while it is visible; otherwise it is dropped.
		if (null != fragment && fragment.isVisible()) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Remove all backstack entries; the given name is used as log tag.
	 */
	public void cleanupBackstack(final String name) {
		// The name serves only as log tag; every entry is popped, not only those above a named
		// one.
		final FragmentManager fm = host.getActivity().getSupportFragmentManager();

		LogHelper.debug(name, "cleanupBackstack");
		LogHelper.verbose(name, "backstack = " + fm.getBackStackEntryCount());

		if (fm.getBackStackEntryCount() > 0) {

			// popBackStack is asynchronous, so the count logged below may still include the old
			// entries.
			fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		LogHelper.verbose(name, "backstack = " + fm.getBackStackEntryCount());
	}

	/**
	 * Just show the splash screen
	 */
	public final void startSplash() {
		// The splash starts only when a default icon exists; it receives the activity's intent
		// extras and uses request code 1.
		if (null != ConnectorRouter.getDefaultIcon()) {
			Activity activity = host.getActivity();
			Intent i = new Intent(activity, SplashActivity.class);
			i.putExtras(activity.getIntent());
			activity.startActivityForResult(i, 1);
		}
	}

	public final void clearConnectorExtra(final Activity activity) {
		ExternalConnector ec = getExternalConnector(activity.getIntent().getExtras());
		if (ec != null && ec.getStartFunction() == ExternalConnector.FUNKTION_FROM_EXTERNAL_CONNECTION) {
			activity.getIntent().removeExtra("EXTERNAL_CONNECTOR");
		}
	}

	public final ExternalConnector getExternalConnector(final Bundle extras) {
		// Returns null when there are no extras or no connector entry.
		if (extras != null && extras.containsKey("EXTERNAL_CONNECTOR")) {
			return (ExternalConnector) extras.getSerializable("EXTERNAL_CONNECTOR");
		}
		return null;
	}

	public final boolean canResolveIntent(Intent intent) {
		// True when at least one activity matches; the callers above start an intent only when
		// this returns true.
		return host.getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}
}
