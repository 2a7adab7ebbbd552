/*
 * Ties a parameterless Java subclass of crc64cfe0781b72cfcf5d.CompanionDepartureWidget to a
 * managed type in the Mono runtime. It is registered once with no native methods and activates the
 * managed side from its constructor.
 */
package valvato;

public class DINGDepartureWidget
	extends crc64cfe0781b72cfcf5d.CompanionDepartureWidget
	implements
		mono.android.IGCUserPeer
{
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("DINGCompanion.Droid.Widget.DINGDepartureWidget, DINGCompanion.Droid", DINGDepartureWidget.class, __md_methods);
	}

	public DINGDepartureWidget ()
	{
		super ();
		if (getClass () == DINGDepartureWidget.class) {
			// The empty type string and empty argument array describe a managed constructor
			// without parameters.
			mono.android.TypeManager.Activate ("DINGCompanion.Droid.Widget.DINGDepartureWidget, DINGCompanion.Droid", "", this, new java.lang.Object[] {  });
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
		if (refList != null)
			refList.clear ();
	}
}
