/*
 * Base activity for screens that show one radio stream. It keeps the displayed stream in the
 * public stream field and reads the playing stream from the RadioApplication. Subclasses implement
 * initializeUIControls, populateCommentListView and setupStreamRating, and the Parse callbacks
 * here call them with results. Comments, favorites and thumbs-up/down ratings are read from and
 * written to the Comments, Favorites and Rating classes on Parse, each linked to the Stream row by
 * objectId and to the current ParseUser. The stream field must be set before any of these Parse
 * methods run, and the rated flag that getUserRating sets is what updateOrAddRating later uses to
 * choose between insert and update.
 */
package com.pelnebex.android.app.radio;

import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.pelnebex.android.app.radio.beans.ParseHelper;
import com.pelnebex.android.app.radio.beans.Rating;
import com.pelnebex.android.app.radio.beans.Stream;
import com.pelnebex.android.app.util.Constants;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public abstract class CleverDetailActivity extends FragmentActivity {

    private static String tag = "CleverDetailFragment";
    private ParseHelper parseHelper;
    protected View rootView;
    public Stream stream;
    /**
     * Eleven color resources; the random pickers below index it with nextInt(10) + 1, so they
     * choose only from positions 1 through 10.
     */
    protected int[] backGroundColors = {R.color.holo_blue_bright, R.color.holo_blue_dark, R.color.holo_blue_light,
            R.color.holo_green_dark, R.color.holo_green_light, R.color.holo_orange_dark, R.color.holo_orange_light,
            R.color.holo_purple, R.color.holo_red_dark, R.color.holo_red_light, R.color.dark_grey};
    /**
     * The current callback object.
     */
    protected Callbacks mCallbacks = sDummyCallbacks;
    /**
     * The current activated item position.
     */
    protected int mActivatedPosition = -1;

    /**
     * nextInt(10) yields 0 to 9 and the + 1 shifts it to 1 to 10; for example, 4 becomes index 5,
     * holo_orange_dark.
     */
    protected void randomizeHeaderBackGround(View v) {
        int randomNum = new Random().nextInt(10) + 1;
        v.setBackgroundColor(getResources().getColor(backGroundColors[randomNum]));
    }

    /**
     * Uses the same index choice as randomizeHeaderBackGround but returns the resolved color int
     * so the caller can apply it.
     */
    protected int getRandomBackgroundColor() {
        int randomNum = new Random().nextInt(10) + 1;
        return getResources().getColor(backGroundColors[randomNum]);
    }

    /**
     * Creates a ParseHelper on first use; one injected through setParseHelper is kept, and setting
     * null makes the next call create a fresh one.
     */
    public ParseHelper getParseHelper() {
        initParseHelper();
        return parseHelper;
    }

    public void setParseHelper(ParseHelper parseHelper) {
        this.parseHelper = parseHelper;
    }

    private void initParseHelper() {
        if (parseHelper == null) {
            setParseHelper(new ParseHelper());
        }
    }

    public View getRootView() {
        return rootView;
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    /**
     * Compares by objectId when the given stream has one and otherwise by name, both ignoring
     * case; returns false when either stream is null.
     */
    protected boolean isStreamCurrent(Stream stream) {
        boolean isIt = false;
        if (getCurrentStream() != null && stream != null) {
            if (stream.getObjectId() == null) {
                isIt = stream.getName().equalsIgnoreCase(getCurrentStream().getName());
            } else {
                isIt = stream.getObjectId().equalsIgnoreCase(getCurrentStream().getObjectId());
            }

        }
        return isIt;
    }

    /**
     * Reports MEDIA_STOP when no stream is current, so callers need no null check.
     */
    protected int getCurrentStreamState() {
        return (getCurrentStream() != null) ? getCurrentStream().getActionState() : Constants.MEDIA_STOP;
    }

    /**
     * Does nothing when no stream is current.
     */
    protected void setCurrentStreamState(int actionState) {
        if (getCurrentStream() != null)
            getCurrentStream().setActionState(actionState);
    }

    /**
     * The playing stream is held by the RadioApplication, so every screen reading it here sees the
     * same object.
     */
    protected Stream getCurrentStream() {
        return getAppContext().getCurrentStream();
    }

    private RadioApplication getAppContext() {
        return (RadioApplication) getApplicationContext();
    }

    protected abstract void initializeUIControls();

    /**
     * nextDouble is in [0, 1), so fraction is 0 to 19 and randomNumber 1 to 20; for example, 0.37
     * gives 7.4, cut to 7, which loads drawable random8 from this app's package.
     */
    protected Drawable getRandomImage() {
        Random aRandom = new Random();
        long range = 20;  //picks one of the drawables random1..random20
        long fraction = (long) (range * aRandom.nextDouble());
        int randomNumber = (int) (1 + fraction);
        return getResources()
                .getDrawable(
                        getResources().getIdentifier(
                                "random" + randomNumber, "drawable", getPackageName()));
    }

    protected abstract void populateCommentListView(List<HashMap<String, String>> comments);

    /**
     * Fetches the 50 newest comments on the stream field's Stream row, trying the network first
     * and falling back to the cache if that fails; include loads each commenter's user row in the
     * same query.
     */
    protected void getCommentsAndPopulateCommentListView() {
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Comments");
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.whereEqualTo("Stream", ParseObject.createWithoutData("Stream", stream.getObjectId()));
        query.orderByDescending("createdAt");
        query.setLimit(50);
        query.include("parseUser");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> comments, ParseException e) {
                // Each map carries comment, commentor (the user's first_name) and timestamp. A
                // comment with no linked user is dropped, and on a null result the subclass is not
                // called at all.
                List<HashMap<String, String>> commentsList = new ArrayList<HashMap<String, String>>();
                if (comments != null) {
                    for (ParseObject comment : comments) {
                        HashMap<String, String> commentMap = new HashMap<String, String>();
                        commentMap.put("comment", comment.getString("comment"));
                        ParseUser parseUser = comment.getParseUser("parseUser");
                        if (comment != null) {
                            ParseUser user = (ParseUser) comment.get("parseUser");
                            if (user != null) {
                                String userName = parseUser.getString("first_name");
                                commentMap.put("commentor", userName); //set firstname to commentor key as hashmap
                                commentMap.put("timestamp", comment.getCreatedAt().toString());
                                commentsList.add(commentMap);
                            }
                        }
                    }
                    populateCommentListView(commentsList);
                }
            }
        });
    }

    /**
     * Adding inserts a Favorites row for the current user and the stream. Removing queries every
     * matching row and deletes each, so duplicate favorites are cleared together.
     */
    protected void postAsFavorite(Stream stream, final boolean addAsFavorite) {
        final ParseObject favoriteObj = new ParseObject("Favorites");
        if (addAsFavorite) {
            favoriteObj.put("parseUser", ParseUser.getCurrentUser());
            favoriteObj.put("Stream", ParseObject.createWithoutData("Stream", stream.getObjectId()));
            favoriteObj.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // A failed save is only logged; nothing here retries it.
                    if (e != null)
                        Log.d(CleverDetailActivity.tag, "Error when saving favorites " + e.getMessage());
                }
            });
        } else { //this is unfav, so we need to delete the saved favorite
            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Favorites");
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
            query.whereEqualTo("Stream", ParseObject.createWithoutData("Stream", stream.getObjectId()));
            query.whereEqualTo("parseUser", ParseUser.getCurrentUser());
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(final List<ParseObject> favoriteParseObjects, ParseException e) {
                    if (favoriteParseObjects == null) return;
                    for (ParseObject favObject : favoriteParseObjects) {
                        // deleteEventually queues the delete, so it still runs later if the device
                        // is offline.
                        favObject.deleteEventually();
                    }
                }
            });
        }
    }

    /**
     * Branches on stream.isRated(), which getUserRating sets from the server, so calling
     * getUserRating first is what routes a repeat rating to the update path.
     */
    protected void updateOrAddRating(final boolean rating) { //rating = up (true), rating = down (false)
        if (stream.isRated()) { //since the user has already rated it, we need to update it BUT only if the rating doesn't match the currently saved data.
            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Rating");
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
            query.whereEqualTo("Stream", ParseObject.createWithoutData("Stream", stream.getObjectId()));
            query.whereEqualTo("parseUser", ParseUser.getCurrentUser());
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> ratingParseObjects, ParseException e) {
                    // Thumbs up maps to 1 and down to -1, the same values getUserRating reads
                    // back.
                    int ratingNum = rating ? 1 : -1;
                    if (ratingParseObjects != null && ratingParseObjects.size() > 0) {
                        for (ParseObject ratingObj : ratingParseObjects) {
                            // The stored number is read through its string form, for example 1
                            // becomes "1" and then 1. Rows that already hold the new value are not
                            // saved again.
                            int preRating = Integer.parseInt(ratingObj.getNumber("rating").toString());
                            if (preRating != ratingNum) {  //save only when the rating has changed
                                ratingObj.put("rating", ratingNum);
                                ratingObj.saveEventually();
                            }
                        }
                    }
                }
            });
        } else { //this is a first time rating, so we add it to the Parse cloud
            ParseObject ratingObj = new ParseObject("Rating");
            ratingObj.put("parseUser", ParseUser.getCurrentUser());
            ratingObj.put("Stream", ParseObject.createWithoutData("Stream", stream.getObjectId()));
            ratingObj.put("rating", (rating) ? 1 : -1);
            ratingObj.saveInBackground();
        }
        // The stream is marked rated as soon as the request is issued, before any save completes,
        // so a second tap takes the update path.
        stream.setRated(true);
    }

    protected abstract void setupStreamRating(Rating rating);

    /**
     * Clears the flag first, so a stream without a server row ends up unrated.
     */
    protected void getUserRating() { //get how the user has rated and populate in the UI
        stream.setRated(false);
        // Streams of type local_file are skipped: no query runs and the flag stays false.
        if (!stream.getStreamType().equalsIgnoreCase("local_file")) { //rate only non-local files
            ParseQuery query = new ParseQuery("Rating");
            // NETWORK_ONLY means a cached rating is never shown; when offline the query simply
            // fails.
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY); //do not cache ratings
            query.whereEqualTo("parseUser", ParseUser.getCurrentUser());
            query.whereEqualTo("Stream", ParseObject.createWithoutData("Stream", stream.getObjectId()));

            query.getFirstInBackground(new GetCallback() {
                @Override
                public void done(ParseObject parseRatingObj, ParseException e) {
                    Rating rating = new Rating();
                    rating.setHasUserRatedBefore(false);
                    // setupStreamRating runs only when a row is found; on an error or no match the
                    // UI is left as it was. getInt reads the stored 1 or -1.
                    if (e == null && parseRatingObj != null) { //we have found the rating row after the query was successful
                        rating.setHasUserRatedBefore(true);
                        stream.setRated(true);
                        rating.setUserRating(parseRatingObj.getInt("rating"));
                        setupStreamRating(rating);
                    }
                }
            });
        }
    }

    /**
     * Callback interface for actions on a stream.
     */
    public interface Callbacks {
        /**
         * Action codes are plain ints. This overload carries the stream the action targets, and
         * the other carries an int value.
         */
        public void doAction(int actionType, Stream stream);

        public void doAction(int actionType, int timer);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing.
     */
    protected static Callbacks sDummyCallbacks = new Callbacks() {
        // Empty bodies let mCallbacks be called without a null check before a real listener is
        // set.
        @Override
        public void doAction(int actionType, Stream stream) {
        }

        @Override
        public void doAction(int actionType, int pos) {

        }
    };

}
