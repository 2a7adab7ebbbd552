package de.norlalin.htd.android.lib;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * On the device Retrofit finds the Android platform (java.vm.name "Dalvik") and hands enqueued
 * calls' results to the main thread, where the app's callbacks set LiveData; on the test JVM it
 * would pick its plain-Java platform and call back on OkHttp's threads. This puts the Android
 * platform in place, as the device has it.
 */
public final class DeviceRetrofit {
	private DeviceRetrofit() {
	}

	public static void useAndroidPlatform() throws Exception {
		Class<?> platform = Class.forName("retrofit2.Platform");
		Field field = platform.getDeclaredField("PLATFORM");
		field.setAccessible(true);
		Class<?> android = Class.forName("retrofit2.Platform$Android");
		if (android.isInstance(field.get(null))) {
			return;
		}
		Constructor<?> constructor = android.getDeclaredConstructor();
		constructor.setAccessible(true);
		Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
		unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), constructor.newInstance());
	}
}
