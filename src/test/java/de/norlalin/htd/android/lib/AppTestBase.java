package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.TicketServer;

/**
 * Runs the app as its users do: the server stand-in on loopback (one per JVM, its TLS side on 443
 * for the fixed hosts that stubserver/hosts maps here), the app's meta-data targetUrl pointed at
 * it, Retrofit on its Android platform (as on the device) and the activity that the launcher
 * intent resolves to.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static TicketServer server;

	protected ActivityController<? extends Activity> controller;

	@Before
	public void pointAppAtServer() throws Exception {
		synchronized (AppTestBase.class) {
			if (server == null) {
				server = TicketServer.start(0).startTls(443);
				System.setProperty("javax.net.ssl.trustStore", server.trustStore());
				System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			}
		}
		server.setPaying(false);
		DeviceRetrofit.useAndroidPlatform();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
				.applicationInfo.metaData.putString("targetUrl", server.baseUrl());
		freshAppState();
	}

	/**
	 * The app keeps its database, preferences and configuration in static singletons bound to the
	 * first Application; each test runs a fresh Application (as a new install), so they start over
	 * here. The device gets an id, as every device has one.
	 */
	private static void freshAppState() throws Exception {
		// Requests that an earlier test left running end first, so they write into its state only.
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < 250 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(40);
		}
		de.norlalin.htd.android.lib.util.AppContext.setApplication(RuntimeEnvironment.getApplication());
		android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID, "5f1e2d3c");
		de.norlalin.htd.android.lib.database.HandyTicketDatabase.instance = null;
		de.norlalin.htd.android.lib.util.ObfuscatedPreferences.instance = null;
		de.norlalin.htd.android.lib.config.ManifestConfig.instance = null;
		de.norlalin.htd.android.lib.config.ManifestConfig.metaData = null;
		de.norlalin.htd.android.lib.util.DeviceInfo.instance = null;
		de.norlalin.htd.android.lib.util.NotificationHandler.instance = null;
		de.norlalin.htd.android.payment.logpay.LogPayManager.instance = null;
		de.norlalin.htd.android.lib.util.VerbundHolder.verbundId = null;
		de.norlalin.htd.android.lib.api.ServerUrls.cachedServerUrl = "";
		ConnectorRouter.appContext = null;
		ConnectorRouter.tariffManager = null;
		ConnectorRouter.selection = null;
		ConnectorRouter.defaultIcon = null;
		de.norlalin.htd.android.lib.util.ProcessDataHandler.resetState();
		java.lang.reflect.Field config = de.norlalin.htd.android.lib.util.AppConfig.class.getDeclaredField("s_Instance");
		config.setAccessible(true);
		config.set(null, null);
		java.lang.reflect.Field cipher = de.norlalin.htd.android.lib.network.CipherManager.class.getDeclaredField("instance");
		cipher.setAccessible(true);
		cipher.set(null, null);
	}

	/** The launcher intent, as the home screen sends it. */
	protected static Intent launcherIntent() {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		return pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	/** Starts the activity that the intent resolves to and lets the app settle. */
	protected FragmentActivity launch(Intent intent) throws Exception {
		Class<? extends Activity> target = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		controller = Robolectric.buildActivity(target, intent).setup();
		settle();
		return (FragmentActivity) controller.get();
	}

	protected FragmentActivity launch() throws Exception {
		return launch(launcherIntent());
	}

	/** Runs the main looper while background work (requests to the stand-in) finishes. */
	protected static void settle() throws InterruptedException {
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(40);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Settles until the condition holds (at most about ten seconds). */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(40);
		}
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	/** The fragment shown in the main container. */
	protected Fragment currentFragment() {
		return ((FragmentActivity) controller.get()).getSupportFragmentManager().findFragmentById(R.id.main_view_group);
	}

	/** The texts of every visible TextView under the view. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	protected List<String> screenTexts() {
		return texts(controller.get().getWindow().getDecorView());
	}

	/** Clicks the visible view whose text is the given one (or the list row holding it). */
	protected void clickText(String text) throws InterruptedException {
		View view = find(controller.get().getWindow().getDecorView(), text);
		assertTrue("no view shows " + text + " in " + screenTexts(), view != null);
		View clickable = view;
		while (clickable != null && !clickable.isClickable() && !(clickable.getParent() instanceof android.widget.AdapterView)) {
			clickable = clickable.getParent() instanceof View ? (View) clickable.getParent() : null;
		}
		if (clickable != null && clickable.getParent() instanceof android.widget.AdapterView) {
			android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) clickable.getParent();
			int position = list.getPositionForView(clickable);
			list.performItemClick(clickable, position, list.getItemIdAtPosition(position));
		} else {
			(clickable != null ? clickable : view).performClick();
		}
		settle();
	}

	/** The visible view showing exactly this text. */
	protected static View find(View view, String text) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The view under this one (hidden ones too) whose text is the given one. */
	protected static View findText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Texts of the dialog shown last (empty when none is showing). */
	protected static List<String> dialogTexts() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? new ArrayList<>() : texts(d.getWindow().getDecorView());
	}

	/** Taps the drawer row with this title, as the user does after opening the drawer. */
	protected void drawer(String title) throws Exception {
		ListView list = controller.get().findViewById(R.id.left_drawer);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object row = adapter.getItem(i);
			if (row instanceof Map && title.equals(((Map<?, ?>) row).get("title"))) {
				list.performItemClick(null, i, adapter.getItemId(i));
				settle();
				return;
			}
		}
		throw new AssertionError("no drawer row " + title);
	}
}
