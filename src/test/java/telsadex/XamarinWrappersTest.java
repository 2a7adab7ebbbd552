/*
 * Creates the wrapper views and a widget peer, then checks the records kept by Runtime and
 * TypeManager. It checks that each view's class was registered under the type name its activation
 * used and that each activation got the context as its first argument. It also checks the
 * signature and argument count of the constructor that takes an attribute set, and that the peer's
 * reference list grows with monodroidAddReference and empties with monodroidClearReferences.
 */
package telsadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;


import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mono.android.IGCUserPeer;
import mono.android.Runtime;
import mono.android.TypeManager;
import valvato.DINGDepartureWidget;

@RunWith(RobolectricTestRunner.class)
public class XamarinWrappersTest {

	@Test
	public void wrappersRegisterActivateAndKeepReferences() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		View[] views = {
				new AndroidMOTDWebViewRenderer(context),
				new AndroidMentzUnscaleableLabelRenderer(context),
				new AndroidPullHandlerViewRenderer(context),
				new AndroidViewCellRenderer(context),
				new CustomActivityIndicatorRenderer(context, null),
		};
		// The widget is built without arguments, so its activation is expected to carry none.
		IGCUserPeer widget = new DINGDepartureWidget();

		List<Runtime.Registration> registered = Runtime.getRegistrations();
		List<TypeManager.Activation> activated = TypeManager.getActivations();
		for (View view : views) {
			TypeManager.Activation activation = activationOf(activated, view);
			assertTrue(registered.stream().anyMatch(r -> r.javaClass == view.getClass() && r.typeName.equals(activation.typeName)));
			assertSame(context, activation.arguments[0]);
		}
		TypeManager.Activation indicator = activationOf(activated, views[4]);
		// The signature is checked only for the two-argument constructor; the null attribute set
		// still counts as the second argument.
		assertEquals("Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", indicator.signature);
		assertEquals(2, indicator.arguments.length);
		assertEquals(0, activationOf(activated, widget).arguments.length);

		IGCUserPeer peer = (IGCUserPeer) views[0];
		peer.monodroidAddReference("a");
		peer.monodroidAddReference("b");
		assertEquals(2, references(peer).size());
		peer.monodroidClearReferences();
		assertTrue(references(peer).isEmpty());
	}

	private static TypeManager.Activation activationOf(List<TypeManager.Activation> activated, Object instance) {
		// Finds the activation recorded for this exact instance, compared by identity; if none is
		// found, the test fails with an AssertionError.
		return activated.stream().filter(a -> a.instance == instance).findFirst().orElseThrow(AssertionError::new);
	}

	private static List<?> references(Object peer) throws Exception {
		// refList is private, so reflection reads it, and the test relies on that field name.
		Field field = peer.getClass().getDeclaredField("refList");
		field.setAccessible(true);
		return (List<?>) field.get(peer);
	}
}
