/*
 * Stand-in for the Xamarin.Android (Mono) runtime's IGCUserPeer interface: a Java object whose
 * managed peer keeps references through it. The runtime itself is not rebuilt here.
 */
package mono.android;

public interface IGCUserPeer {
	void monodroidAddReference(Object obj);

	void monodroidClearReferences();
}
