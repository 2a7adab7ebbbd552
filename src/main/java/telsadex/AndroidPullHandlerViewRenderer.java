/*
 * Ties a Java view extending crc64720bb2db43a66fe9.ViewRenderer_2 to a managed type in the Mono
 * runtime and routes its layout callback to native code. Registration in the static block names
 * n_onLayout with its JNI signature and handler. The constructors activate the managed side once
 * the Java superclass is built. onLayout forwards to the native method, and refList holds objects
 * added by the runtime until cleared.
 */
package telsadex;

public class AndroidPullHandlerViewRenderer
	extends crc64720bb2db43a66fe9.ViewRenderer_2
	implements
		mono.android.IGCUserPeer
{
	/** @hide */
	public static final String __md_methods;
	static {
		// Entries read name, JNI signature and handler, separated by colons and ended by a
		// newline; (ZIIII)V means one boolean and four ints returning void, matching n_onLayout,
		// and the trailing empty string only ends the concatenation.
		__md_methods = 
			"n_onLayout:(ZIIII)V:GetOnLayout_ZIIIIHandler\n" +
			"";
		mono.android.Runtime.register ("Com.Mentz.Companion.Droid.CustomViewRenderer.AndroidPullHandlerViewRenderer, Mentz.Companion.Droid", AndroidPullHandlerViewRenderer.class, __md_methods);
	}


	public AndroidPullHandlerViewRenderer (android.content.Context context)
	{
		super (context);
		if (getClass () == AndroidPullHandlerViewRenderer.class) {
			mono.android.TypeManager.Activate ("Com.Mentz.Companion.Droid.CustomViewRenderer.AndroidPullHandlerViewRenderer, Mentz.Companion.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
		}
	}


	public AndroidPullHandlerViewRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == AndroidPullHandlerViewRenderer.class) {
			mono.android.TypeManager.Activate ("Com.Mentz.Companion.Droid.CustomViewRenderer.AndroidPullHandlerViewRenderer, Mentz.Companion.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
		}
	}


	public AndroidPullHandlerViewRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (getClass () == AndroidPullHandlerViewRenderer.class) {
			mono.android.TypeManager.Activate ("Com.Mentz.Companion.Droid.CustomViewRenderer.AndroidPullHandlerViewRenderer, Mentz.Companion.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
		}
	}


	@java.lang.Override
	public void onLayout (boolean changed, int left, int top, int right, int bottom)
	{
		// Each layout pass goes to native code with all five arguments unchanged; this override
		// never calls super.onLayout itself.
		n_onLayout (changed, left, top, right, bottom);
	}

	/**
	 * Its signature must stay in step with the (ZIIII)V entry in __md_methods, or the registered
	 * handler no longer matches this method.
	 */
	private native void n_onLayout (boolean changed, int left, int top, int right, int bottom);

	private java.util.ArrayList refList;
	@java.lang.Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Created lazily so peers that never get a reference allocate no list.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@java.lang.Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
