// Replacement of the Parse SDK's PushService for this app: subscriptions are the current installation's "channels"; no push arrives.
package com.parse;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushService {

	static Class<? extends Activity> defaultPushCallback;

	public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
		// The class is only stored here, while the Parse SDK opens it when a push notification is
		// tapped.
		defaultPushCallback = cls;
	}

	public static void subscribe(Context context, String channel, Class<? extends Activity> cls) {
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		installation.addAllUnique("channels", Collections.singletonList(channel));
		installation.saveInBackground();
	}

	public static void unsubscribe(Context context, String channel) {
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		List<Object> channels = new ArrayList<Object>();
		if (installation.get("channels") instanceof List)
			channels.addAll((List<?>) installation.get("channels"));
		channels.remove(channel);
		installation.put("channels", channels);
		installation.saveInBackground();
	}
}
