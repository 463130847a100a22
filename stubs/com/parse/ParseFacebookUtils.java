// Stand-in for the Parse SDK's ParseFacebookUtils for this app: no Facebook sign-in; log-in/link mark the current Parse user as linked.
package com.parse;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;

public class ParseFacebookUtils {

	static String applicationId;
	private static final Session session = new Session();

	public static void initialize(String appId) {
		applicationId = appId;
	}

	public static boolean isLinked(ParseUser user) {
		return user != null && user.get("authData") != null;
	}

	/** Links the current user; isNew() is true when it was not linked before. */
	public static void logIn(Activity activity, final LogInCallback callback) {
		final ParseUser user = ParseUser.getCurrentUser();
		ParseException error = null;
		if (user == null) {
			error = new ParseException(ParseException.OTHER_CAUSE, "no current user to link");
		} else {
			boolean wasLinked = isLinked(user);
			try {
				markLinked(user);
				user.newUser = !wasLinked;
			} catch (ParseException e) {
				error = e;
			}
		}
		final ParseException e = error;
		Parse.post(new Runnable() {
			public void run() {
				callback.done(e == null ? user : null, e);
			}
		});
	}

	public static void link(ParseUser user, Activity activity, final SaveCallback callback) {
		ParseException error = null;
		try {
			if (user == null)
				throw new ParseException(ParseException.OTHER_CAUSE, "no user to link");
			markLinked(user);
		} catch (ParseException e) {
			error = e;
		}
		final ParseException e = error;
		Parse.post(new Runnable() {
			public void run() {
				callback.done(e);
			}
		});
	}

	/**
	 * Does nothing here; the Parse SDK hands the activity result to the Facebook session to finish
	 * signing in.
	 */
	public static void finishAuthentication(int requestCode, int resultCode, Intent data) {
	}

	public static Session getSession() {
		return session;
	}

	private static void markLinked(ParseUser user) throws ParseException {
		user.put("authData", "facebook");
		Parse.save(user);
	}
}
