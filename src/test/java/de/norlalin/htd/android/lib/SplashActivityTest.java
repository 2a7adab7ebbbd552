package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A2: the shell starts the splash for a result; the splash runs its update steps and returns 1. */
public class SplashActivityTest extends CoreJobTestBase {

	@Test
	public void splashRunsTheUpdateStepsAndReturnsToTheShell() throws Exception {
		startInTalbach();
		controller.pause().stop().destroy();
		launch();
		Intent splashIntent = null;
		for (Intent i; (i = shadowOf(controller.get()).getNextStartedActivity()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(SplashActivity.class.getName())) {
				splashIntent = i;
			}
		}
		assertTrue("the shell starts the splash", splashIntent != null);

		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
				splashIntent.putExtra("minSplashTime", 0).putExtra("setInitialKvp", 54)).setup();
		waitFor("splash finished", () -> splash.get().isFinishing());
		assertEquals(1, shadowOf(splash.get()).getResultCode());
		ProgressBar progress = splash.get().findViewById(R.id.progressLoading);
		assertEquals(5, progress.getMax());
		assertTrue(progress.getProgress() >= 5);
	}
}
