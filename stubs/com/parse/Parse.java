// Replacement of the Parse SDK's Parse class for this app, holding the in-process backend: objects per class, kept in one JSON file.
package com.parse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class Parse {

	static final String STORE_FILE = "parse_store.json";
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final Random random = new Random();
	private static File file;
	// class name -> objectId -> {"createdAt": ms, "updatedAt": ms, "data": {key: encoded value}}
	private static JSONObject store = new JSONObject();
	private static long lastTime;

	/** Reads the store from the files folder and the kept current user from its file; the installation starts afresh. */
	public static void initialize(Context context, String applicationId, String clientKey) {
		// applicationId and clientKey are ignored and nothing is sent over the network, whereas
		// the Parse SDK sends both with each request to its servers.
		synchronized (Parse.class) {
			file = new File(context.getFilesDir(), STORE_FILE);
			store = new JSONObject();
			if (file.exists()) {
				try {
					store = new JSONObject(read(file));
				} catch (Exception e) {
					Log.w("Parse", "store not readable, starting empty", e);
				}
			}
		}
		ParseUser.file = new File(context.getFilesDir(), ParseUser.CURRENT_USER_FILE);
		ParseUser.current = null;
		if (ParseUser.file.exists()) {
			try {
				ParseUser.current = (ParseUser) fetch("_User", read(ParseUser.file));
				// The kept user gets a new session token at each start, unlike the Parse SDK,
				// which keeps the saved token together with the current user.
				if (ParseUser.current != null)
					ParseUser.current.sessionToken = "r:" + newId();
			} catch (IOException e) {
				Log.w("Parse", "current user not readable", e);
			}
		}
		ParseInstallation.current = null;
	}

	private static String read(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		in.close();
		return bytes.toString("UTF-8");
	}

	static void write(File file, String text) {
		if (file == null)
			return;
		try {
			OutputStream out = new FileOutputStream(file);
			out.write(text.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			Log.w("Parse", file.getName() + " not written", e);
		}
	}

	static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	static String newId() {
		StringBuilder id = new StringBuilder();
		for (int i = 0; i < 10; i++)
			id.append(CHARS.charAt(random.nextInt(CHARS.length())));
		return id.toString();
	}

	static ParseObject create(String className) {
		if ("_User".equals(className))
			return new ParseUser();
		if ("_Installation".equals(className))
			return new ParseInstallation();
		return new ParseObject(className);
	}

	static synchronized void save(ParseObject object) throws ParseException {
		if (object instanceof ParseUser && object.dirty.contains("username")) {
			String id = userId(object.getString("username"));
			if (id != null && !id.equals(object.objectId))
				throw new ParseException(ParseException.USERNAME_TAKEN, "username " + object.getString("username") + " already taken");
		}
		try {
			JSONObject table = store.optJSONObject(object.className);
			if (table == null)
				store.put(object.className, table = new JSONObject());
			// strictly increasing times keep the order of quick saves
			long now = lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
			if (object.objectId == null)
				object.objectId = newId();
			JSONObject record = table.optJSONObject(object.objectId);
			if (record == null)
				table.put(object.objectId, record = new JSONObject().put("createdAt", now).put("data", new JSONObject()));
			JSONObject data = record.getJSONObject("data");
			for (String key : object.dirty) {
				Object value = object.data.get(key);
				if (value == null)
					data.remove(key);
				else
					data.put(key, encode(value));
			}
			record.put("updatedAt", now);
			object.dirty.clear();
			object.createdAt = new Date(record.getLong("createdAt"));
			object.updatedAt = new Date(now);
		} catch (JSONException e) {
			throw new ParseException(ParseException.OTHER_CAUSE, e.getMessage());
		}
		write();
		if (object == ParseUser.current)
			ParseUser.keep(ParseUser.current);
	}

	static synchronized void delete(ParseObject object) {
		JSONObject table = store.optJSONObject(object.className);
		if (table != null && object.objectId != null && table.remove(object.objectId) != null)
			write();
	}

	/** All stored objects of a class, in the order they were created. */
	static synchronized List<ParseObject> all(String className) {
		List<ParseObject> objects = new ArrayList<ParseObject>();
		JSONObject table = store.optJSONObject(className);
		if (table != null)
			for (Iterator<String> ids = table.keys(); ids.hasNext();) {
				String id = ids.next();
				objects.add(toObject(className, id, table.optJSONObject(id)));
			}
		return objects;
	}

	static synchronized ParseObject fetch(String className, String objectId) {
		JSONObject table = store.optJSONObject(className);
		JSONObject record = table == null || objectId == null ? null : table.optJSONObject(objectId);
		return record == null ? null : toObject(className, objectId, record);
	}

	static synchronized ParseUser logIn(String username, String password) {
		String id = userId(username);
		if (id == null)
			return null;
		JSONObject record = store.optJSONObject("_User").optJSONObject(id);
		// Passwords are stored and compared as plain text here, whereas the Parse server keeps
		// only a hash of each password.
		if (password == null || !password.equals(record.optJSONObject("data").optString("password", null)))
			return null;
		return (ParseUser) toObject("_User", id, record);
	}

	private static String userId(String username) {
		JSONObject table = store.optJSONObject("_User");
		if (table != null && username != null)
			for (Iterator<String> ids = table.keys(); ids.hasNext();) {
				String id = ids.next();
				if (username.equals(table.optJSONObject(id).optJSONObject("data").optString("username", null)))
					return id;
			}
		return null;
	}

	private static ParseObject toObject(String className, String id, JSONObject record) {
		ParseObject object = create(className);
		object.objectId = id;
		object.createdAt = new Date(record.optLong("createdAt"));
		object.updatedAt = new Date(record.optLong("updatedAt"));
		JSONObject data = record.optJSONObject("data");
		for (Iterator<String> keys = data.keys(); keys.hasNext();) {
			String key = keys.next();
			Object value = decode(data.opt(key));
			if (value != null)
				object.data.put(key, value);
		}
		if (object instanceof ParseUser)
			object.data.remove("password");
		return object;
	}

	private static Object encode(Object value) throws JSONException, ParseException {
		if (value instanceof ParseObject) {
			ParseObject pointee = (ParseObject) value;
			if (pointee.objectId == null)
				save(pointee);
			return new JSONObject().put("__type", "Pointer").put("className", pointee.className).put("objectId", pointee.objectId);
		}
		if (value instanceof Date)
			return new JSONObject().put("__type", "Date").put("time", ((Date) value).getTime());
		if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object item : (Collection<?>) value)
				array.put(encode(item));
			return array;
		}
		return value;
	}

	private static Object decode(Object value) {
		if (value instanceof JSONObject) {
			JSONObject json = (JSONObject) value;
			if ("Date".equals(json.optString("__type")))
				return new Date(json.optLong("time"));
			// a pointer: className and objectId only, its data is empty
			ParseObject pointer = create(json.optString("className"));
			pointer.objectId = json.optString("objectId", null);
			return pointer;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++)
				list.add(decode(array.opt(i)));
			return list;
		}
		return value == JSONObject.NULL ? null : value;
	}

	private static void write() {
		write(file, store.toString());
	}
}
