// Replacement of the Parse SDK's ParseQuery for this app: filters, orders and limits the in-process backend's objects; keeps no cache.
package com.parse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ParseQuery<T extends ParseObject> {

	public enum CachePolicy {
		CACHE_ONLY, NETWORK_ONLY, CACHE_ELSE_NETWORK, NETWORK_ELSE_CACHE
	}

	private final String className;
	// {"eq" | "contains" | "matches", key, value}
	private final List<Object[]> constraints = new ArrayList<Object[]>();
	// keys to order by, "-key" for descending
	private final List<String> order = new ArrayList<String>();
	private final Set<String> includes = new HashSet<String>();
	private List<ParseQuery<T>> ors;
	private int limit = 100;

	public ParseQuery(String className) {
		this.className = className;
	}

	public static <T extends ParseObject> ParseQuery<T> getQuery(String className) {
		return new ParseQuery<T>(className);
	}

	/** Matches what any of the queries matches; all must be on the same class. */
	public static <T extends ParseObject> ParseQuery<T> or(List<ParseQuery<T>> queries) {
		ParseQuery<T> query = new ParseQuery<T>(queries.get(0).className);
		query.ors = new ArrayList<ParseQuery<T>>(queries);
		return query;
	}

	/**
	 * Nothing is cached or cleared in this stub, while the Parse SDK keeps a cache of query
	 * results that this call empties.
	 */
	public static void clearAllCachedResults() {
	}

	/**
	 * The policy is ignored here, so every query reads the backend's objects directly, while the
	 * Parse SDK honors it.
	 */
	public void setCachePolicy(CachePolicy policy) {
	}

	public void setMaxCacheAge(long maxAgeInMilliseconds) {
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public ParseQuery<T> whereEqualTo(String key, Object value) {
		constraints.add(new Object[] { "eq", key, value });
		return this;
	}

	public ParseQuery<T> whereContains(String key, String substring) {
		constraints.add(new Object[] { "contains", key, substring });
		return this;
	}

	/** The key must point to an object that the query matches. */
	public ParseQuery<T> whereMatchesQuery(String key, ParseQuery<?> query) {
		constraints.add(new Object[] { "matches", key, query });
		return this;
	}

	public ParseQuery<T> orderByDescending(String key) {
		order.clear();
		return addDescendingOrder(key);
	}

	public ParseQuery<T> addDescendingOrder(String key) {
		order.add("-" + key);
		return this;
	}

	public ParseQuery<T> addAscendingOrder(String key) {
		order.add(key);
		return this;
	}

	/** The pointer at this key comes with the pointed object's data. */
	public ParseQuery<T> include(String key) {
		includes.add(key);
		return this;
	}

	public void findInBackground(final FindCallback<T> callback) {
		// The query runs at once on the calling thread, unlike the Parse SDK, which runs it in the
		// background; only the callback goes through Parse.post.
		final List<T> found = find();
		Parse.post(new Runnable() {
			public void run() {
				callback.done(found, null);
			}
		});
	}

	public void getFirstInBackground(final GetCallback<T> callback) {
		List<T> found = find();
		final T first = found.isEmpty() ? null : found.get(0);
		final ParseException e = first == null ? new ParseException(ParseException.OBJECT_NOT_FOUND, "no results found for query") : null;
		Parse.post(new Runnable() {
			public void run() {
				callback.done(first, e);
			}
		});
	}

	public void getInBackground(String objectId, GetCallback<T> callback) {
		ParseQuery<T> query = new ParseQuery<T>(className);
		query.includes.addAll(includes);
		query.whereEqualTo("objectId", objectId).getFirstInBackground(callback);
	}

	@SuppressWarnings("unchecked")
	List<T> find() {
		List<T> found = new ArrayList<T>();
		for (ParseObject object : Parse.all(className))
			if (matches(object))
				found.add((T) object);
		Collections.sort(found, new Comparator<T>() {
			public int compare(T a, T b) {
				for (String key : order) {
					boolean descending = key.startsWith("-");
					String name = descending ? key.substring(1) : key;
					int c = compareValues(a.value(name), b.value(name));
					if (c != 0)
						return descending ? -c : c;
				}
				return 0;
			}
		});
		if (limit >= 0 && found.size() > limit)
			found = new ArrayList<T>(found.subList(0, limit));
		// Only keys that hold a pointer directly are included; a dotted path such as "a.b", which
		// the Parse SDK follows, matches nothing here.
		for (T object : found)
			for (String key : includes)
				if (object.data.get(key) instanceof ParseObject) {
					ParseObject pointer = (ParseObject) object.data.get(key);
					ParseObject full = Parse.fetch(pointer.className, pointer.objectId);
					// a pointer to a deleted object is dropped
					if (full == null)
						object.data.remove(key);
					else
						object.data.put(key, full);
				}
		return found;
	}

	boolean matches(ParseObject object) {
		for (Object[] c : constraints) {
			Object value = object.value((String) c[1]);
			if ("eq".equals(c[0]) && !same(value, c[2]))
				return false;
			if ("contains".equals(c[0]) && !(value instanceof String && ((String) value).contains((String) c[2])))
				return false;
			if ("matches".equals(c[0])) {
				ParseQuery<?> inner = (ParseQuery<?>) c[2];
				ParseObject target = value instanceof ParseObject ? Parse.fetch(inner.className, ((ParseObject) value).objectId) : null;
				if (target == null || !((ParseObject) value).className.equals(inner.className) || !inner.matches(target))
					return false;
			}
		}
		if (ors == null)
			return true;
		for (ParseQuery<T> query : ors)
			if (query.matches(object))
				return true;
		return false;
	}

	/** Pointers are the same when class name and objectId are. */
	private static boolean same(Object a, Object b) {
		if (a instanceof ParseObject && b instanceof ParseObject)
			return ((ParseObject) a).className.equals(((ParseObject) b).className) && ((ParseObject) a).objectId != null
					&& ((ParseObject) a).objectId.equals(((ParseObject) b).objectId);
		if (a instanceof Number && b instanceof Number)
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		return a == null ? b == null : a.equals(b);
	}

	/** A missing value sorts before any other. */
	private static int compareValues(Object a, Object b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		if (a instanceof Number && b instanceof Number)
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		if (a instanceof Date && b instanceof Date)
			return ((Date) a).compareTo((Date) b);
		if (a instanceof String && b instanceof String)
			return ((String) a).compareTo((String) b);
		if (a instanceof Boolean && b instanceof Boolean)
			return ((Boolean) a).compareTo((Boolean) b);
		return 0;
	}
}
