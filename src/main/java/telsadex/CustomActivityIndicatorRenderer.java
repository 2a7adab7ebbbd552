/*
 * Ties a Java view extending crc643f46942d9dd1fff9.ActivityIndicatorRenderer to a managed type in
 * the Mono runtime, with no methods routed to native code. Registration happens once, when the
 * class is initialized. Each constructor builds the Java superclass first and only then activates
 * the managed side, and only for exact instances of this class. refList holds runtime-added
 * references until they are cleared.
 */
package telsadex;

public class CustomActivityIndicatorRenderer
	extends crc643f46942d9dd1fff9.ActivityIndicatorRenderer
	implements
		mono.android.IGCUserPeer
{
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// Runs once per class load, before any constructor, so Activate always finds this type
		// name registered.
		mono.android.Runtime.register ("Com.Mentz.Companion.Droid.CustomViewRenderer.CustomActivityIndicatorRenderer, Mentz.Companion.Droid", CustomActivityIndicatorRenderer.class, __md_methods);
	}


	public CustomActivityIndicatorRenderer (android.content.Context context)
	{
		super (context);
		// Without this check, a subclass constructor calling super would also activate this
		// class's managed type for the same object.
		if (getClass () == CustomActivityIndicatorRenderer.class) {
			mono.android.TypeManager.Activate ("Com.Mentz.Companion.Droid.CustomViewRenderer.CustomActivityIndicatorRenderer, Mentz.Companion.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
		}
	}


	public CustomActivityIndicatorRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == CustomActivityIndicatorRenderer.class) {
			mono.android.TypeManager.Activate ("Com.Mentz.Companion.Droid.CustomViewRenderer.CustomActivityIndicatorRenderer, Mentz.Companion.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
		}
	}


	public CustomActivityIndicatorRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (getClass () == CustomActivityIndicatorRenderer.class) {
			mono.android.TypeManager.Activate ("Com.Mentz.Companion.Droid.CustomViewRenderer.CustomActivityIndicatorRenderer, Mentz.Companion.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
		}
	}

	private java.util.ArrayList refList;
	@java.lang.Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Duplicates are kept, because the list only collects references and never checks for
		// existing entries.
		refList.add (obj);
	}

	@java.lang.Override
	public void monodroidClearReferences ()
	{
		// After clearing, the list object is reused by later additions instead of being replaced.
		if (refList != null)
			refList.clear ();
	}
}
