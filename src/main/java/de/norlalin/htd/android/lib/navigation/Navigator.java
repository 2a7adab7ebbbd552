package de.norlalin.htd.android.lib.navigation;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.navigation.bundle.switch2fragments.Switch2FragmentsArguments;

/**
 * Implements control over the base layout of the application. On is responsible
 * for switching fragments, and updating menu selection. All interfaces are
 * application specific.
 */
public interface Navigator {
	/**
	 * Set the action bar for the newly shown fragment.
	 * 
	 * @param fragment
	 */
	public void showFragment(final Fragment fragment);

	/**
	 * Replace the current visible fragment with the new one and handle
	 * navigation menu highlighting.
	 * 
	 * @param fragment
	 */
	public void switchFragment(final Fragment fragment, final Switch2FragmentsArguments args);

	/**
	 * Switch to a given section of the application.
	 * 
	 * @param id
	 */
	public void navigateToId(final int id, final Bundle bundle);

	/**
	 * Mark the given navItem as active.
	 * 
	 * @param id
	 */
	public void selectMenuItem(final int id);

	/**
	 * Open a webuRL and show the result in an external web browser.
	 * 
	 * @param url
	 */
	public void openUrl(final String url);

	/**
	 * Remove all fragments up to the given one from the backstack
	 * 
	 * @param topFragmentName
	 */
	public void cleanupBackstack(final String topFragmentName);
}
