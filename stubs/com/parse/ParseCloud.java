// Replacement of the Parse SDK's ParseCloud for this app, with the backend's cloud function "cleverSearch" over the stored streams.
package com.parse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;

public class ParseCloud {

	private static final String[] STREAM_KEYS = { "name", "url", "language", "imageUrl", "author", "bandwidth", "type", "description" };

	@SuppressWarnings("unchecked")
	public static <T> void callFunctionInBackground(String name, Map<String, ?> params, final FunctionCallback<T> callback) {
		// The function runs on the spot, before this call returns; the Parse SDK runs cloud
		// functions on its servers.
		final T result = "cleverSearch".equals(name) ? (T) cleverSearch(params.get("searchString")) : null;
		final ParseException e = result == null ? new ParseException(ParseException.SCRIPT_ERROR, "Invalid function: " + name) : null;
		Parse.post(new Runnable() {
			public void run() {
				callback.done(result, e);
			}
		});
	}

	private static JSONArray cleverSearch(Object searchString) {
		String search = searchString == null ? "" : searchString.toString().toLowerCase(Locale.US);
		JSONArray found = new JSONArray();
		for (ParseObject stream : Parse.all("Stream")) {
			String name = stream.getString("name");
			String description = stream.getString("description");
			if ((name != null && name.toLowerCase(Locale.US).contains(search))
					|| (description != null && description.toLowerCase(Locale.US).contains(search))) {
				JSONObject json = new JSONObject();
				try {
					json.put("objectId", stream.getObjectId());
					for (String key : STREAM_KEYS)
						json.putOpt(key, stream.getString(key));
				} catch (JSONException e) {
					continue;
				}
				found.put(json);
			}
		}
		return found;
	}
}
