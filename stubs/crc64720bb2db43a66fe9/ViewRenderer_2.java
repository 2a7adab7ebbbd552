/*
 * Stand-in for a base class that Xamarin.Forms generates for the Mono runtime (a host program not
 * rebuilt here): the ViewGroup-based view renderer. It only gives the wrappers the Android class and constructors they extend.
 */
package crc64720bb2db43a66fe9;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class ViewRenderer_2 extends ViewGroup {
	public ViewRenderer_2(Context context) {
		super(context);
	}

	public ViewRenderer_2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewRenderer_2(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, right - left, bottom - top);
		}
	}
}
