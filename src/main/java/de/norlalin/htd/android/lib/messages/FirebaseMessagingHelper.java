/*
 * Drives Firebase Cloud Messaging topic subscriptions through reflection. Firebase classes are
 * looked up by name at runtime, and every reflective failure is caught and logged, so without
 * Firebase each call ends as a log line. The constructor resolves the messaging object once into a
 * shared field. subscribeTopics subscribes a computed set of topics and stores that set in
 * preferences. unsubscribeStoredTopics later reads the stored set back to undo those
 * subscriptions.
 */
package de.norlalin.htd.android.lib.messages;

import android.content.Context;
import android.content.SharedPreferences;

import de.norlalin.htd.android.lib.analytics.Analytics;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.LogHelper;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class FirebaseMessagingHelper {
	/**
	 * Null when createFirebaseMessaging failed; subscribeTopic and unsubscribeTopic then return at
	 * once.
	 */
	public Object firebaseMessaging;
	public static FirebaseMessagingHelper instance;

	/**
	 * Creates the shared instance on the first call and reuses it afterwards, so the messaging
	 * object is resolved only once.
	 */
	public static FirebaseMessagingHelper getInstance() {

		if (instance == null) {
			instance = new FirebaseMessagingHelper();
		}

		return instance;
	}

	public final void subscribeTopic(String topic) {
		if (null == firebaseMessaging) return;
		try {
			// getDeclaredMethod finds only methods declared on the runtime class itself, not
			// inherited ones; a missing method lands in the catch and is logged.
			Method subMeth = firebaseMessaging.getClass().getDeclaredMethod("subscribeToTopic", String.class);
			subMeth.invoke(firebaseMessaging, topic);
		} catch (Exception e) {
			LogHelper.info(Analytics.tag, e.toString());
		}
	}

	public final Object createFirebaseMessaging() {
		Object messaging = null;
		try {
			Class elementClass = Class.forName("com.google.firebase.messaging.FirebaseMessaging");
			Method getInstance = Class.forName("com.google.firebase.messaging.FirebaseMessaging").getDeclaredMethod("getInstance");
			LogHelper.info(Analytics.tag, "initFirebase: ");
			// getInstance is static, so the receiver passed to invoke is ignored.
			messaging = getInstance.invoke(elementClass);
		} catch (Exception e) {
			LogHelper.info(Analytics.tag, e.toString());
		}
		return messaging;
	}

	public FirebaseMessagingHelper() {
		firebaseMessaging = createFirebaseMessaging();
	}

	/**
	 * Does nothing without an application context or a stored uid. The HashSet merges duplicate
	 * topic names, so each is subscribed once, and the saved set is what unsubscribeStoredTopics
	 * removes later.
	 */
	public void subscribeTopics() {
		Context context = AppContext.getApplication();
		if (null == context) return;
		if (!HandyTicketDatabase.getInstance(context).hasUid()) return;

		SharedPreferences sp = AppPrefs.getPreferences();
		Set<String> topics = new HashSet<>();
		topics.add("ALL");
		topics.add(sp.getString("REG_MOB", ""));
		topics.add(HandyTicketDatabase.getInstance(context).getConfigValue("pkvp"));

		for (String topic : topics) {
			subscribeTopic(topic);
		}

		// The set is saved even when single subscriptions failed and were only logged.
		sp.edit().putStringSet("topics", topics).apply();
	}

	public void unsubscribeStoredTopics() {
		Set<String> topics = AppPrefs.getPreferences().getStringSet("topics", null);
		if (null == topics || topics.isEmpty()) return;

		for (String topic : topics) {
			unsubscribeTopic(topic);
		}

		// The key is removed after the loop, so a second call finds nothing and returns early.
		AppPrefs.getPreferences().edit().remove("topics").apply();
	}

	public final void unsubscribeTopic(String topic) {
		if (null == firebaseMessaging) return;
		try {
			Method unsubMeth = firebaseMessaging.getClass().getDeclaredMethod("unsubscribeFromTopic", String.class);
			unsubMeth.invoke(firebaseMessaging, topic);
		} catch (Exception e) {
			LogHelper.info(Analytics.tag, e.toString());
		}
	}

	/**
	 * Works on the Firebase instance-id class and does not use the firebaseMessaging field; a
	 * missing class or method is logged and ignored.
	 */
	public void deleteFirebaseInstance() {
		try {
			Class elementClass = Class.forName("com.google.firebase.iid.FirebaseInstanceId");
			Method getInstance = Class.forName("com.google.firebase.iid.FirebaseInstanceId").getDeclaredMethod("getInstance");
			Object instance = getInstance.invoke(elementClass);
			Method deleteInstanceId = instance.getClass().getDeclaredMethod("deleteInstanceId");
			deleteInstanceId.invoke(instance);
		} catch (Exception e) {
			LogHelper.info(Analytics.tag, e.toString());
		}
	}

}
