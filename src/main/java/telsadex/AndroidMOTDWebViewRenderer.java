/*
 * Ties a Java view extending crc643f46942d9dd1fff9.WebViewRenderer to a managed type in the Mono
 * runtime. The static block registers the managed type name before any instance exists. Each
 * constructor runs the superclass constructor and then asks the TypeManager to activate the
 * managed side. The two reference methods keep Java objects reachable from this peer until they
 * are cleared.
 */
package telsadex;

public class AndroidMOTDWebViewRenderer
	extends crc643f46942d9dd1fff9.WebViewRenderer
	implements
		mono.android.IGCUserPeer
{
	/** @hide */
	public static final String __md_methods;
	static {
		// The method list is empty, so no Java method of this class is routed to a native handler.
		__md_methods = 
			"";
		mono.android.Runtime.register ("Com.Mentz.Companion.Droid.CustomViewRenderer.AndroidMOTDWebViewRenderer, Mentz.Companion.Droid", AndroidMOTDWebViewRenderer.class, __md_methods);
	}


	public AndroidMOTDWebViewRenderer (android.content.Context context)
	{
		super (context);
		// Activation runs only when the instance is exactly this class, so a subclass instance is
		// never activated here under this class's managed type name.
		if (getClass () == AndroidMOTDWebViewRenderer.class) {
			mono.android.TypeManager.Activate ("Com.Mentz.Companion.Droid.CustomViewRenderer.AndroidMOTDWebViewRenderer, Mentz.Companion.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
		}
	}


	public AndroidMOTDWebViewRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == AndroidMOTDWebViewRenderer.class) {
			mono.android.TypeManager.Activate ("Com.Mentz.Companion.Droid.CustomViewRenderer.AndroidMOTDWebViewRenderer, Mentz.Companion.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
		}
	}


	public AndroidMOTDWebViewRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (getClass () == AndroidMOTDWebViewRenderer.class) {
			mono.android.TypeManager.Activate ("Com.Mentz.Companion.Droid.CustomViewRenderer.AndroidMOTDWebViewRenderer, Mentz.Companion.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
		}
	}

	/**
	 * Created on the first added reference and stays null if nothing is ever added.
	 */
	private java.util.ArrayList refList;
	@java.lang.Override
	public void monodroidAddReference (java.lang.Object obj)
	{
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
