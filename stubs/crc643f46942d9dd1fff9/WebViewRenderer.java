/*
 * Stand-in for a base class that Xamarin.Forms generates for the Mono runtime (a host program not
 * rebuilt here): the WebView renderer. It only gives the wrappers the Android class and constructors they extend.
 */
package crc643f46942d9dd1fff9;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class WebViewRenderer extends WebView {
	public WebViewRenderer(Context context) {
		super(context);
	}

	public WebViewRenderer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebViewRenderer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
