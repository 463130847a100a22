/*
 * Sets up the app process. It starts Parse and its Facebook support, and makes sure a Parse user
 * exists: it adopts the cached user, or else signs up or logs in an anonymous account whose
 * credentials live in the default shared preferences. It then sets a public-read default ACL,
 * builds the shared Volley queue and image loader, and subscribes to or unsubscribes from push
 * according to the user's preference. Screens call doAction, which packs an action code, a user
 * name and optionally a stream into an intent for RadioService. The last stream sent is kept so
 * that doAction(int) can repeat an action on it.
 */
package com.pelnebex.android.app.radio;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.pelnebex.android.app.radio.beans.Stream;
import com.pelnebex.android.app.util.Constants;
import com.parse.LogInCallback;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.PushService;
import com.parse.SignUpCallback;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;

import org.apache.commons.lang3.RandomStringUtils;

public class RadioApplication extends Application {
	private static final String tag = "RadioApplication";
	/**
	 * Last stream passed to doAction, except for uploads; null until the first such call.
	 */
	private Stream currentStream = null;
	/**
	 * Set asynchronously when the saved account logs in, so it can still be null just after
	 * onCreate returns.
	 */
	private ParseUser currentUser = null;
	/**
	 * Kept in a field so the sign-up callback can store the same generated name.
	 */
	private String userName;

	/**
	 * Static so other classes can use the queue and loader without the Application; both are null
	 * until initVolley runs in onCreate.
	 */
	public static RequestQueue volleyRequestQueue = null;
	public static ImageLoader mImageLoader;
	/**
	 * LruCache without a sizeOf override counts entries, so this holds at most 30 bitmaps whatever
	 * their byte size.
	 */
	private final LruCache<String, Bitmap> mImageCache = new LruCache<String, Bitmap>(30);

	@Override
	public void onCreate() {
		super.onCreate();
		Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
		ParseFacebookUtils.initialize(getString(R.string.facebookAppid));
		// Only when Parse has no cached user does the app create or log in its own anonymous
		// account.
		if (ParseUser.getCurrentUser() == null)
			doAnonymousLogin();
		else
			currentUser = ParseUser.getCurrentUser();
		
		// New objects default to public read access.
		ParseACL defaultACL = new ParseACL();
		defaultACL.setPublicReadAccess(true);
		ParseACL.setDefaultACL(defaultACL, true);
		initVolley();
		PushService.setDefaultPushCallback(this, MainActivity.class);
		ParseInstallation.getCurrentInstallation().saveInBackground();
		subscribeToParsePushChannels();
	}

	private void subscribeToParsePushChannels(){
		// The preference defaults to false, so users stay subscribed until they turn notifications
		// off.
		if(!getStopNotificationPreference()){
			PushService.subscribe(getApplicationContext(), getString(R.string.default_language), MainActivity.class);
		}else{
			PushService.unsubscribe(getApplicationContext(), getString (R.string.default_language));
		}
	}
	private void doAnonymousLogin() {
		Log.d("RadioApplication", "User is null : Creating user manually");
		String savedUserName = getSavedUserNameInSharedPreference();
		// No stored name means no account was ever signed up successfully, so a new one is
		// created.
		if (savedUserName == null) {
			currentUser = new ParseUser();
			// Generate unique user name
			userName = "_ANONY_" + getRandomUserName();
			currentUser.setUsername(userName);
			// 130 random bits written in base 32 give at most 26 characters.
			final String password = new BigInteger(130, new SecureRandom()).toString(32);
			currentUser.setPassword(password);

			currentUser.signUpInBackground(new SignUpCallback() {
				@Override
				public void done(ParseException e) {
					if (e == null) {
						// Credentials are stored only after sign-up succeeds; on failure nothing
						// is saved and the next launch tries again with a new name.
						setSavedUserNameInSharedPreference(userName, password);
						Log.d("RadioApplication", "A new user : " + userName + " was signed up in the background.");
					}
				}
			});
		} else {
			ParseUser.logInInBackground(savedUserName, getSavedPasswordInSharedPreference(), new LogInCallback() {
				@Override
				public void done(ParseUser user, ParseException e) {
					if (user != null) {
						Log.d("RadioApplication", "The user : " + user.getUsername() + " was logged in the background.");
						currentUser = user;
						Log.d("RadioApplication", "The current user  was replaced with the logged in user.");
					} else {
						// On failure currentUser keeps its previous value.
						Log.d("RadioApplication", "Anonymous login failed: " + e.getMessage());
					}
				}
			});
		}
	}

	private void setSavedUserNameInSharedPreference(String userName, String password) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor saveInPreference = settings.edit();
		saveInPreference.putString("USER_NAME", userName);
		saveInPreference.putString("USER_PASSWORD", password);
		// commit writes to disk synchronously on the calling thread.
		saveInPreference.commit();
	}

	private String getSavedUserNameInSharedPreference() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String savedUserName = settings.getString("USER_NAME", null);
		return savedUserName;
	}

	// users signed up before their own password was kept have the old shared one
	String getSavedPasswordInSharedPreference() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		return settings.getString("USER_PASSWORD", Constants.USER_PASSWORD);
	}

	private String getRandomUserName() {
		// Returns 20 random characters in the printable ASCII range, codes 32 to 126.
		return RandomStringUtils.randomAscii(20);
	}
	private boolean getStopNotificationPreference(){
		  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		  return settings.getBoolean("pref_stop_notifications",false);
	}

	public void doAction(int action, Stream stream) {
		ParseUser user = ParseUser.getCurrentUser();
		// if user is null use a random user name
		String mUserName;
		// With no Parse user, every call makes a fresh random name, so two calls carry different
		// names.
		if (user == null) {
			mUserName = getRandomUserName();
		} else {
			mUserName = user.getUsername();
		}
		Intent intent = new Intent(this, RadioService.class);
		intent.putExtra("ACTION", action);
		intent.putExtra("USERNAME", mUserName);
		if (stream != null) {
			// The single stream goes in as a one-element ArrayList, added as a Serializable extra.
			ArrayList<Stream> bundleStreams = new ArrayList<Stream>();
			bundleStreams.add(stream);
			intent.putExtra("STREAM_LIST", bundleStreams);
			Log.d(tag, "Now doing action " + action + " for :" + stream.getName());
			// Uploads do not replace the stream that doAction(int) replays.
			if (action != Constants.MEDIA_UPLOAD)
				setCurrentStream(stream);
		}
		startService(intent);
	}

	public void doAction(int action) {
		// If no stream was ever set, the intent carries no STREAM_LIST.
		doAction(action, currentStream);
	}

	public void doAction(int action, int timerValue) {
		ParseUser user = ParseUser.getCurrentUser();
		String mUserName = user == null ? getRandomUserName() : user.getUsername();
		Intent intent = new Intent(this, RadioService.class);
		intent.putExtra("ACTION", action);
		intent.putExtra("TIMER_VALUE", timerValue);
		intent.putExtra("USERNAME", mUserName);
		startService(intent);
	}

	private void initVolley() {
		volleyRequestQueue = Volley.newRequestQueue(this);
		// Bridges Volley's image cache interface to the shared LruCache, so every ImageLoader
		// request shares its 30 entries.
		ImageLoader.ImageCache imageCache = new ImageLoader.ImageCache() {
			@Override
			public void putBitmap(String key, Bitmap value) {
				mImageCache.put(key, value);
			}

			@Override
			public Bitmap getBitmap(String key) {
				return mImageCache.get(key);
			}
		};
		mImageLoader = new ImageLoader(volleyRequestQueue, imageCache);
	}

	public Stream getCurrentStream() {
		return currentStream;
	}

	public void setCurrentStream(Stream currentStream) {
		this.currentStream = currentStream;
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A connection that is still being set up already counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	public ParseUser getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(ParseUser currentUserParam) {
		this.currentUser = currentUserParam;
	}

}
