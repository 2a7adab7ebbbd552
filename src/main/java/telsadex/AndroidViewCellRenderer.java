/*
 * Ties a Java view extending crc643f46942d9dd1fff9.ViewRenderer to a managed type in the Mono
 * runtime and hands its touch handling to native code. The static block registers n_onTouchEvent
 * under its JNI signature. The constructors activate the managed side after the Java superclass is
 * built. onTouchEvent returns whatever the native method decides. refList keeps added objects
 * reachable until cleared.
 */
package telsadex;

public class AndroidViewCellRenderer
	extends crc643f46942d9dd1fff9.ViewRenderer
	implements
		mono.android.IGCUserPeer
{
	/** @hide */
	public static final String __md_methods;
	static {
		// (Landroid/view/MotionEvent;)Z means one MotionEvent argument and a boolean result,
		// matching n_onTouchEvent below.
		__md_methods = 
			"n_onTouchEvent:(Landroid/view/MotionEvent;)Z:GetOnTouchEvent_Landroid_view_MotionEvent_Handler\n" +
			"";
		mono.android.Runtime.register ("Com.Mentz.Companion.Droid.CustomViewRenderer.AndroidViewCellRenderer, Mentz.Companion.Droid", AndroidViewCellRenderer.class, __md_methods);
	}


	public AndroidViewCellRenderer (android.content.Context context)
	{
		super (context);
		if (getClass () == AndroidViewCellRenderer.class) {
			mono.android.TypeManager.Activate ("Com.Mentz.Companion.Droid.CustomViewRenderer.AndroidViewCellRenderer, Mentz.Companion.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
		}
	}


	public AndroidViewCellRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == AndroidViewCellRenderer.class) {
			// The two entries in the type string, Context then IAttributeSet, line up with the two
			// array elements, context then attrs.
			mono.android.TypeManager.Activate ("Com.Mentz.Companion.Droid.CustomViewRenderer.AndroidViewCellRenderer, Mentz.Companion.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
		}
	}


	public AndroidViewCellRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (getClass () == AndroidViewCellRenderer.class) {
			mono.android.TypeManager.Activate ("Com.Mentz.Companion.Droid.CustomViewRenderer.AndroidViewCellRenderer, Mentz.Companion.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
		}
	}


	@java.lang.Override
	public boolean onTouchEvent (android.view.MotionEvent event)
	{
		// The native result is returned as is: by Android's touch contract, true consumes the
		// event and false lets it pass on to parent views.
		return n_onTouchEvent (event);
	}

	private native boolean n_onTouchEvent (android.view.MotionEvent event);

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
		// Does nothing when no reference was ever added, since the list is then still null.
		if (refList != null)
			refList.clear ();
	}
}
