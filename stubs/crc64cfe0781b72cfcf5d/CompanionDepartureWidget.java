/*
 * Stand-in for a base class that Xamarin.Forms generates for the Mono runtime (a host program not
 * rebuilt here): the home-screen widget provider. It only gives the wrappers the Android class and constructors they extend.
 */
package crc64cfe0781b72cfcf5d;

import android.appwidget.AppWidgetProvider;

public class CompanionDepartureWidget extends AppWidgetProvider {
	public CompanionDepartureWidget() {
		super();
	}
}
