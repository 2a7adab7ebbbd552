/*
 * Keeps the Application in a static field for code that has no Context at hand; until
 * setApplication runs, get and getApplication return null.
 */
package de.norlalin.htd.android.lib.util;

import android.app.Application;
import android.content.Context;

public final class AppContext {
	public static Application application;

	public static Context get() {
		return getApplication();
	}

	public static Context getApplication() {
		return application;
	}

	public static void setApplication(final Application app) {
		application = app;
	}

}
