// Replacement of the Parse SDK's ParseObject for this app: saved into the in-process backend (Parse) at once; callbacks on the main thread.
package com.parse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParseObject {

	final String className;
	String objectId;
	Date createdAt;
	Date updatedAt;
	final Map<String, Object> data = new HashMap<String, Object>();
	// keys changed since the last save; a save writes only these into the stored object
	final Set<String> dirty = new HashSet<String>();

	public ParseObject(String className) {
		this.className = className;
	}

	public static ParseObject createWithoutData(String className, String objectId) {
		ParseObject object = Parse.create(className);
		object.objectId = objectId;
		return object;
	}

	public String getClassName() {
		return className;
	}

	public String getObjectId() {
		return objectId;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	/** A null value removes the key; "objectId" sets the object's id. */
	public void put(String key, Object value) {
		if ("objectId".equals(key)) {
			objectId = (String) value;
			return;
		}
		if (value == null)
			data.remove(key);
		else
			data.put(key, value);
		dirty.add(key);
	}

	public Object get(String key) {
		return data.get(key);
	}

	public String getString(String key) {
		Object value = data.get(key);
		return value instanceof String ? (String) value : null;
	}

	public int getInt(String key) {
		Object value = data.get(key);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public Number getNumber(String key) {
		Object value = data.get(key);
		return value instanceof Number ? (Number) value : null;
	}

	public ParseObject getParseObject(String key) {
		Object value = data.get(key);
		return value instanceof ParseObject ? (ParseObject) value : null;
	}

	public ParseUser getParseUser(String key) {
		Object value = data.get(key);
		return value instanceof ParseUser ? (ParseUser) value : null;
	}

	public void addAllUnique(String key, Collection<?> values) {
		List<Object> list = new ArrayList<Object>();
		if (data.get(key) instanceof List)
			list.addAll((List<?>) data.get(key));
		for (Object value : values)
			if (!list.contains(value))
				list.add(value);
		put(key, list);
	}

	public void saveInBackground() {
		saveInBackground(null);
	}

	public void saveInBackground(final SaveCallback callback) {
		ParseException error = null;
		try {
			// The save happens at once on the calling thread and only the callback is posted; the
			// Parse SDK saves on a background thread.
			Parse.save(this);
		} catch (ParseException e) {
			error = e;
		}
		final ParseException e = error;
		if (callback != null)
			Parse.post(new Runnable() {
				public void run() {
					callback.done(e);
				}
			});
	}

	/**
	 * Saves at once here; the Parse SDK queues the save and sends it when the network allows.
	 */
	public void saveEventually() {
		saveInBackground(null);
	}

	public void deleteInBackground() {
		deleteEventually(null);
	}

	public void deleteInBackground(DeleteCallback callback) {
		deleteEventually(callback);
	}

	public void deleteEventually() {
		deleteEventually(null);
	}

	public void deleteEventually(final DeleteCallback callback) {
		Parse.delete(this);
		if (callback != null)
			Parse.post(new Runnable() {
				public void run() {
					callback.done(null);
				}
			});
	}

	/** A value for queries: the built-in fields by name, else the data. */
	Object value(String key) {
		if ("objectId".equals(key))
			return objectId;
		if ("createdAt".equals(key))
			return createdAt;
		if ("updatedAt".equals(key))
			return updatedAt;
		return data.get(key);
	}
}
