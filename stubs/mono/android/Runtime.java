/*
 * Stand-in for the Xamarin.Android (Mono) runtime's Java side, which is a host program not
 * rebuilt here. It records each managed type that a Java callable wrapper registers; the
 * managed methods themselves (native n_...) stay unbound.
 */
package mono.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Runtime {

	/** One register call: managed type name, Java class and its method list. */
	public static final class Registration {
		public final String typeName;
		public final Class<?> javaClass;
		public final String methods;

		Registration(String typeName, Class<?> javaClass, String methods) {
			this.typeName = typeName;
			this.javaClass = javaClass;
			this.methods = methods;
		}
	}

	private static final List<Registration> registrations = new ArrayList<>();

	private Runtime() {
	}

	public static synchronized void register(String typeName, Class<?> javaClass, String methods) {
		registrations.add(new Registration(typeName, javaClass, methods));
	}

	public static synchronized List<Registration> getRegistrations() {
		return Collections.unmodifiableList(new ArrayList<>(registrations));
	}
}
