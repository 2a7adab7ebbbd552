/*
 * Stand-in for the Xamarin.Android (Mono) runtime's TypeManager, a host program not rebuilt here.
 * Activate records the managed peer that a Java callable wrapper asks for (type name, constructor
 * signature, instance and arguments); no managed code runs.
 */
package mono.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TypeManager {

	/** One Activate call. */
	public static final class Activation {
		public final String typeName;
		public final String signature;
		public final Object instance;
		public final Object[] arguments;

		Activation(String typeName, String signature, Object instance, Object[] arguments) {
			this.typeName = typeName;
			this.signature = signature;
			this.instance = instance;
			this.arguments = arguments;
		}
	}

	private static final List<Activation> activations = new ArrayList<>();

	private TypeManager() {
	}

	public static synchronized void Activate(String typeName, String signature, Object instance, Object[] arguments) {
		activations.add(new Activation(typeName, signature, instance, arguments));
	}

	public static synchronized List<Activation> getActivations() {
		return Collections.unmodifiableList(new ArrayList<>(activations));
	}
}
