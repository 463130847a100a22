package com.pelnebex.android.app.radio.beans;

import com.parse.ParseObject;

import org.json.JSONException;
import org.json.JSONObject;

// Helper class to save and convert parse objects to our streams and vice versa
public class ParseHelper {
    private static final String TAG = ParseHelper.class.getSimpleName();

    /**
     * Saves one "Stream" row per name/url pair, in the background. streamURLs must be at least as
     * long as streamNames, since the loop indexes both by the names' length.
     */
    public void populateStreams() {
        // Seed a few sample streams
        String[] streamNames = { "Kalasam", "Thaalam", "Geetham" };
        String[] streamURLs = { "http://www.kalasam.com", "http://www.thalaam.com", "www.geetham.net" };
        for (int i = 0; i < streamNames.length; i++) {
            ParseObject stream = new ParseObject("Stream");
            stream.put("name", streamNames[i]);
            stream.put("url", streamURLs[i]);
            stream.saveInBackground();
        }
    }

    /**
     * Convert a stream coming back from Parse to our local Stream object
     * 
     * @param streamParseObj
     *            The stream parse object with all the information to convert to our local format
     * @return the converted Stream
     */
    public Stream getStreamFromParseObject(ParseObject streamParseObj) {
        // Keys missing on the Parse object come back as null here. The two counts are read as ints
        // and turned into strings because Stream holds them as String.
        Stream stream = new Stream();
        stream.setObjectId(streamParseObj.getObjectId());
        stream.setName(streamParseObj.getString("name"));
        stream.setUrl(streamParseObj.getString("url"));
        stream.setLanguage(streamParseObj.getString("language"));
        stream.setImageUrl(streamParseObj.getString("imageUrl"));
        stream.setAuthor(streamParseObj.getString("author"));
        stream.setBandwidth(streamParseObj.getString("bandwidth"));
        stream.setCreateDate(streamParseObj.getCreatedAt());
        stream.setParentChannel(streamParseObj.getString("parentStreamId"));
        stream.setStreamType(streamParseObj.getString("type"));
        stream.setDescription(streamParseObj.getString("description"));
        stream.setNumberOfFavorites(Integer.toString(streamParseObj.getInt("favorite")));
        stream.setAverageRating(Integer.toString(streamParseObj.getInt("rating")));

        return stream;
    }

    /**
     * Convert a stream coming back from Parse to our local Stream object
     * 
     * @param streamJsonObj
     *            The stream JSONObject with all the information to convert to our local format
     * @return the converted Stream
     */
    public Stream getStreamFromJSONObject(JSONObject streamJsonObj) throws JSONException {
        // objectId and name are required: getString throws JSONException when either is absent.
        // url and language fall back to "". Create date, parent, favorites and rating are not
        // read, so their getters return their defaults.
        Stream stream = new Stream();
        stream.setObjectId(streamJsonObj.getString("objectId"));
        stream.setName(streamJsonObj.getString("name"));
        stream.setUrl(streamJsonObj.optString("url", ""));
        stream.setLanguage(streamJsonObj.optString("language", ""));

        // isNull is true for a missing key or a JSON null. Without this check, optString would
        // turn a JSON null into the text "null". Skipped fields stay null on the Stream.
        if(!streamJsonObj.isNull("imageUrl")) {
            stream.setImageUrl(streamJsonObj.optString("imageUrl", ""));
        }

        if(!streamJsonObj.isNull("author")) {
            stream.setAuthor(streamJsonObj.optString("author", ""));
        }

        if(!streamJsonObj.isNull("bandwidth")) {
            stream.setBandwidth(streamJsonObj.optString("bandwidth", ""));
        }

        if(!streamJsonObj.isNull("type")) {
            stream.setStreamType(streamJsonObj.optString("type", ""));
        }

        if(!streamJsonObj.isNull("description")) {
            stream.setDescription(streamJsonObj.optString("description", ""));
        }

        return stream;
    }

    /**
     * Convert our local Stream object to a Parse Object
     * 
     * @param stream
     *            The Stream 
     */
    public ParseObject makeParseObjectFromStreamAndSave(Stream stream) {
        // stream.getName() calls equalsIgnoreCase on the type, so streamType must be non-null
        // here. The row is saved asynchronously, so the returned object may not be stored yet.
        ParseObject pObj = new ParseObject("Stream");

        // Strip the time stamp suffix from the name
        if (stream.getName().indexOf("_20") > -1) {
            String streamShortName = stream.getName().substring(0, stream.getName().indexOf("_20"));
            pObj.put("name", streamShortName);
        } else {
            pObj.put("name", stream.getCachedFileName());
        }
        pObj.put("type", stream.getStreamType());
        pObj.put("language", stream.getLanguage());
        // The author value is written under both "parseUser" and "author".
        pObj.put("parseUser", stream.getAuthor());
        pObj.put("author", stream.getAuthor());

        // Only non-null optional values are written. Type, language and author are put as they
        // are.
        if (stream.getDescription() != null) {
            pObj.put("description", stream.getDescription());
        }
        if (stream.getBandwidth() != null) {
            pObj.put("bandwidth", stream.getBandwidth());
        }
        if (stream.getUrl() != null) {
            pObj.put("url", stream.getUrl());
        }
        if (stream.getImageUrl() != null) {
            pObj.put("imageUrl", stream.getImageUrl());
        }
        // An objectId is set only when it is non-empty, so a blank id is never sent.
        if (stream.getObjectId() != null && !stream.getObjectId().isEmpty()) {
            pObj.put("objectId", stream.getObjectId());
        }

        if (stream.getParentChannel() != null) {
            pObj.put("parentStreamId", stream.getParentChannel());
        }

        pObj.saveInBackground();

        return pObj;
    }

}
