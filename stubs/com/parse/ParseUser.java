// Replacement of the Parse SDK's ParseUser for this app: class "_User" in the in-process backend; the current user is kept in a file in the files folder (its objectId).
package com.parse;

import java.io.File;

public class ParseUser extends ParseObject {

	static final String CURRENT_USER_FILE = "parse_current_user";
	static ParseUser current;
	static File file;
	boolean newUser;
	String sessionToken;

	public ParseUser() {
		super("_User");
	}

	public static ParseUser getCurrentUser() {
		return current;
	}

	public static ParseQuery<ParseUser> getQuery() {
		return new ParseQuery<ParseUser>("_User");
	}

	public void setUsername(String username) {
		put("username", username);
	}

	public void setPassword(String password) {
		put("password", password);
	}

	public String getUsername() {
		return getString("username");
	}

	public boolean isNew() {
		return newUser;
	}

	public boolean isAuthenticated() {
		return sessionToken != null && current != null && objectId != null && objectId.equals(current.objectId);
	}

	public String getSessionToken() {
		return sessionToken;
	}

	/** Stores the user (a taken user name gives USERNAME_TAKEN) and makes it the current user. */
	public void signUpInBackground(final SignUpCallback callback) {
		ParseException error = null;
		try {
			// Saving runs at once on the calling thread, unlike the Parse SDK, which signs up in
			// the background; only the callback goes through Parse.post.
			Parse.save(this);
			newUser = true;
			sessionToken = "r:" + Parse.newId();
			keep(this);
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

	/** A wrong user name or password gives OBJECT_NOT_FOUND; else the user becomes the current user. */
	public static void logInInBackground(String username, String password, final LogInCallback callback) {
		final ParseUser user = Parse.logIn(username, password);
		if (user != null) {
			user.sessionToken = "r:" + Parse.newId();
			keep(user);
		}
		Parse.post(new Runnable() {
			public void run() {
				callback.done(user, user == null ? new ParseException(ParseException.OBJECT_NOT_FOUND, "invalid login credentials") : null);
			}
		});
	}

	/** Makes the user the current user and keeps its objectId in the files folder, read back at Parse.initialize. */
	static void keep(ParseUser user) {
		current = user;
		Parse.write(file, user.objectId);
	}
}
