/*
 * Tests the splash activity that the shell starts for a result. startSplashAgain closes the
 * running activity, drains the shell's queue of started intents, launches again and checks that
 * the new launch started the splash exactly once. It then builds the splash from that captured
 * intent, adding a minimum display time and region 54. The tests use it to check three outcomes:
 * the splash runs all five update steps and returns result code 1, a minimum time delays finishing
 * without blocking the steps, and a stopped server leads to the timeout dialog and no result code
 * of 1.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The shell starts the splash for a result; the splash runs its update steps and returns 1. */
public class SplashActivityTest extends CoreJobTestBase {

	@Test
	public void splashRunsTheUpdateStepsAndReturnsToTheShell() throws Exception {
		startInTalbach();
		// With a minimum time of 0 the splash may finish as soon as its update steps are done.
		ActivityController<SplashActivity> splash = startSplashAgain(0);
		waitFor("splash finished", () -> splash.get().isFinishing());
		assertEquals(1, shadowOf(splash.get()).getResultCode());
		ProgressBar progress = splash.get().findViewById(R.id.progressLoading);
		// The bar's maximum is the number of update steps, so a progress of at least 5 means every
		// step ran.
		assertEquals(5, progress.getMax());
		assertTrue(progress.getProgress() >= 5);
	}

	/** A caller's minimum display time is waited out without blocking the screen. */
	@Test
	public void minimumSplashTimeIsWaitedOutWithoutBlocking() throws Exception {
		startInTalbach();
		ActivityController<SplashActivity> splash = startSplashAgain(2);
		ProgressBar progress = splash.get().findViewById(R.id.progressLoading);
		// The steps are done well before the 2 seconds are up, so the screen must still be open
		// here and not held inside the update callback.
		waitFor("update steps", () -> progress.getProgress() >= 5);
		assertFalse("the screen waited in the update callback", splash.get().isFinishing());
		// Real time passes and the main looper's clock is moved on by the same 2 seconds, so the
		// minimum has run out on both clocks.
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(splash.get().isFinishing());
		assertEquals(1, shadowOf(splash.get()).getResultCode());
	}

	@Test
	public void unreachableServerShowsTheErrorDialog() throws Exception {
		startInTalbach();
		// With the server gone, every request the splash makes fails.
		server.stop();
		server = null; // the next test starts its own
		ActivityController<SplashActivity> splash = startSplashAgain(0);
		waitFor("error dialog", () -> splash.get().errorDialog != null);
		settle();
		List<String> shown = texts(splash.get().errorDialog.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains(splash.get().getString(R.string.msg_Timeout)));
		// Any code other than 1 means the shell is not told the update succeeded.
		assertTrue(shadowOf(splash.get()).getResultCode() != 1);
	}

	/** Closes the app and opens it again: the splash that the shell starts (once), started. */
	private ActivityController<SplashActivity> startSplashAgain(int minSplashTime) throws Exception {
		controller.pause().stop().destroy();
		// The empty loop pops every intent queued by earlier launches, so the count below sees
		// only what the new launch started.
		while (shadowOf(controller.get()).getNextStartedActivity() != null) {
		}
		launch();
		Intent splashIntent = null;
		int starts = 0;
		// Each call pops one intent until the queue is empty; only intents aimed at SplashActivity
		// are counted and the last one is kept.
		for (Intent i; (i = shadowOf(controller.get()).getNextStartedActivity()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(SplashActivity.class.getName())) {
				splashIntent = i;
				starts++;
			}
		}
		assertEquals("the shell starts the splash once", 1, starts);
		// Robolectric does not run an activity that another one starts, so the splash is built
		// from the captured intent and taken through create, start and resume by setup.
		return Robolectric.buildActivity(SplashActivity.class,
				splashIntent.putExtra("minSplashTime", minSplashTime).putExtra("setInitialKvp", 54)).setup();
	}
}
