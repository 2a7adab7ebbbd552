/*
 * Ties a Java view extending crc643f46942d9dd1fff9.LabelRenderer to a managed type in the Mono
 * runtime, with no methods routed to native code. Static registration runs first, the constructors
 * activate the managed side after the Java superclass is built, and refList keeps added objects
 * reachable until cleared.
 */
package telsadex;

public class AndroidMentzUnscaleableLabelRenderer
	extends crc643f46942d9dd1fff9.LabelRenderer
	implements
		mono.android.IGCUserPeer
{
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// Java finishes static initialization before any constructor can run, so this registration
		// always precedes the Activate calls for the same type name.
		mono.android.Runtime.register ("Com.Mentz.Companion.Droid.CustomViewRenderer.AndroidMentzUnscaleableLabelRenderer, Mentz.Companion.Droid", AndroidMentzUnscaleableLabelRenderer.class, __md_methods);
	}


	public AndroidMentzUnscaleableLabelRenderer (android.content.Context context)
	{
		super (context);
		if (getClass () == AndroidMentzUnscaleableLabelRenderer.class) {
			mono.android.TypeManager.Activate ("Com.Mentz.Companion.Droid.CustomViewRenderer.AndroidMentzUnscaleableLabelRenderer, Mentz.Companion.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
		}
	}


	public AndroidMentzUnscaleableLabelRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == AndroidMentzUnscaleableLabelRenderer.class) {
			mono.android.TypeManager.Activate ("Com.Mentz.Companion.Droid.CustomViewRenderer.AndroidMentzUnscaleableLabelRenderer, Mentz.Companion.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
		}
	}


	public AndroidMentzUnscaleableLabelRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (getClass () == AndroidMentzUnscaleableLabelRenderer.class) {
			// The type string has one colon-separated managed type per argument, in array order;
			// the int defStyleAttr is boxed into the array and matched to System.Int32.
			mono.android.TypeManager.Activate ("Com.Mentz.Companion.Droid.CustomViewRenderer.AndroidMentzUnscaleableLabelRenderer, Mentz.Companion.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
		}
	}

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
		// Clearing empties the list but keeps it allocated, and when nothing was ever added the
		// call does nothing.
		if (refList != null)
			refList.clear ();
	}
}
