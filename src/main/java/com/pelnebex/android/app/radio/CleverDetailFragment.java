/*
 * Fragment counterpart of CleverDetailActivity for the same stream screens, with stream actions
 * forwarded to RadioApplication.doAction. The current stream is read from the hosting activity,
 * which must be a MainActivity. Comment, favorite and rating operations run as chained background
 * calls: the Stream row is first fetched by objectId, and only on success is the Comments,
 * Favorites or Rating query made against that object. Results reach subclasses through
 * populateCommentListView, and a failed first fetch drops the operation with no callback.
 */
package com.pelnebex.android.app.radio;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.pelnebex.android.app.radio.beans.ParseHelper;
import com.pelnebex.android.app.radio.beans.Stream;
import com.pelnebex.android.app.util.Constants;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public abstract class CleverDetailFragment extends Fragment {

    private static String tag = "CleverDetailFragment";
    private ParseHelper parseHelper;
    protected View rootView;
    public Stream stream;
    protected int[] backGroundColors = {R.color.holo_blue_bright, R.color.holo_blue_dark, R.color.holo_blue_light,
            R.color.holo_green_dark, R.color.holo_green_light, R.color.holo_orange_dark, R.color.holo_orange_light,
            R.color.holo_purple, R.color.holo_red_dark, R.color.holo_red_light, R.color.dark_grey};
    /**
     * The current activated item position.
     */
    protected int mActivatedPosition = -1;

    /**
     * Both overloads pass the action to the RadioApplication, reached through getActivity, so the
     * fragment must be attached when they are called.
     */
    public void doAction(int actionType, Stream s) {
        getAppContext().doAction(actionType, s);
    }

    public void doAction(int actionType, int pos) {
        getAppContext().doAction(actionType, pos);
    }

    private RadioApplication getAppContext() {
        return (RadioApplication) getActivity().getApplicationContext();
    }


    /**
     * Uses the same 1-to-10 index choice as the activity, and logs the picked index and the
     * resource id before applying the color.
     */
    protected void randomizeHeaderBackGround(View v) {
        int randomNum = new Random().nextInt(10) + 1;
        Log.d(tag, "Random Number is " + randomNum);
        Log.d(tag, "Setting background to  " + backGroundColors[randomNum]);
        v.setBackgroundColor(getActivity().getResources().getColor(backGroundColors[randomNum]));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Lazily created exactly as in CleverDetailActivity; an injected helper is kept until it is
     * replaced or set to null.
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
     * Matches on objectId only, ignoring case; unlike the activity, there is no fallback to the
     * name.
     */
    protected boolean isStreamCurrent(Stream stream) {
        return (getCurrentStream() != null && stream != null && stream.getObjectId().equalsIgnoreCase(getCurrentStream().getObjectId())) ? true : false;
    }

    /**
     * Reports MEDIA_STOP when no stream is current.
     */
    protected int getCurrentStreamState() {
        return (getCurrentStream() != null) ? getCurrentStream().getActionState() : Constants.MEDIA_STOP;
    }

    protected void setCurrentStreamState(int actionState) {
        if (getCurrentStream() != null)
            getCurrentStream().setActionState(actionState);
    }

    /**
     * Casts the host to MainActivity, so hosting this fragment in any other activity throws
     * ClassCastException here.
     */
    protected Stream getCurrentStream() {
        MainActivity activity = (MainActivity) getActivity();
        return (activity.getCurrentStream() != null) ? activity.getCurrentStream() : null;
    }

    protected abstract void populateCommentListView(List<HashMap<String, String>> comments);

    /**
     * Uses the same 1-to-20 pick as the activity, for example 0.37 gives random8, but the drawable
     * name is resolved in the fixed package com.pelnebex.android.app.radio instead of
     * getPackageName().
     */
    protected Drawable getRandomImage() {
        Random aRandom = new Random();
        long range = 20;  //picks one of the drawables random1..random20
        long fraction = (long) (range * aRandom.nextDouble());
        int randomNumber = (int) (1 + fraction);
        return getResources()
                .getDrawable(
                        getResources().getIdentifier(
                                "random" + randomNumber, "drawable", "com.pelnebex.android.app.radio"));
    }

    /**
     * Receives the already-fetched Stream object, so the where clause uses it directly instead of
     * a pointer built from the objectId.
     */
    private void getCommentsAndPopulateCommentListView(ParseObject parseStream) {
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Comments");
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.whereEqualTo("Stream", parseStream);
        query.orderByDescending("createdAt");
        query.setLimit(50);
        query.include("parseUser");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> comments, ParseException e) {
                // Builds the same comment, commentor and timestamp maps as the activity and drops
                // comments without a linked user; a null result skips the subclass call.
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
     * Entry point for comments: it fetches the Stream row first and then queries its comments. On
     * a fetch error nothing is shown.
     */
    protected void getStreamParseObjectAndPopulateComments(Stream stream) {
        ParseQuery query = new ParseQuery("Stream");
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.getInBackground(stream.getObjectId(), new GetCallback() {
            @Override
            public void done(ParseObject parseStream, ParseException e) {
                if (e == null) {
                    //when successful
                    getCommentsAndPopulateCommentListView(parseStream);
                }
            }
        });
    }

    /**
     * Adding saves without a callback, so a failure is not reported anywhere.
     */
    private void postFavorites(ParseObject streamParseObject, final boolean addAsFavorite) {
        final ParseObject favoriteObj = new ParseObject("Favorites");
        if (addAsFavorite) {
            favoriteObj.put("parseUser", ParseUser.getCurrentUser());
            favoriteObj.put("Stream", streamParseObject);
            favoriteObj.saveInBackground();
        } else { //this is unfav, so we need to delete the saved favorite
            //We can't just call deleteEventually() here because we do not have the objectId of the favorite saved
            //when adding a favorite. So if we want to unfav we have to make another query to the Cloud
            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Favorites");
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
            query.whereEqualTo("Stream", streamParseObject);
            query.whereEqualTo("parseUser", ParseUser.getCurrentUser());
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(final List<ParseObject> favoriteParseObjects, ParseException e) {
                    if (favoriteParseObjects == null) return;
                    for (ParseObject favObject : favoriteParseObjects) {
                        favObject.deleteEventually();
                    }
                }
            });
        }
    }

    /**
     * CACHE_ELSE_NETWORK reuses a cached Stream row when one exists; afterwards only its identity
     * is used, as the pointer on the Favorites row.
     */
    protected void postAsFavorite(Stream stream, final boolean addAsFavorite) {
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Stream");
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.getInBackground(stream.getObjectId(), new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseStream, ParseException e) {
                if (e == null) {
                    //when successful
                    postFavorites(parseStream, addAsFavorite);
                }
            }
        });
    }

    /**
     * Inserts a new Rating row: true stores 1 and false stores -1.
     */
    private void postParseRating(ParseObject streamParseObject, boolean rating) {
        ParseObject ratingObj = new ParseObject("Rating");
        ratingObj.put("parseUser", ParseUser.getCurrentUser());
        ratingObj.put("Stream", streamParseObject);
        int ratingNum = (rating) ? 1 : -1; //rating = true if thumbs up, and false if thumbs down
        ratingObj.put("rating", ratingNum);
        ratingObj.saveInBackground();
    }

    /**
     * Unlike CleverDetailActivity, the choice between add and update comes from the query result,
     * not from stream.isRated(). A failed query changes nothing; an empty result adds a new row.
     */
    private void updateOrAddRating(final ParseObject streamParseObject, final boolean rating) {
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Rating");
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.whereEqualTo("Stream", streamParseObject);
        query.whereEqualTo("parseUser", ParseUser.getCurrentUser());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> ratingParseObjects, ParseException e) {
                // A query error returns early, so no row is inserted or changed.
                if (e != null) return;
                int ratingNum = (rating) ? 1 : -1;
                if (ratingParseObjects == null || ratingParseObjects.size() <= 0) {
                    postParseRating(streamParseObject, rating);
                } else {
                    for (ParseObject ratingObj : ratingParseObjects) {
                        // For example, a stored -1 followed by a thumbs up gives ratingNum 1, so
                        // the row is updated through saveEventually. A stored 1 with a thumbs up
                        // is skipped.
                        int preRating = Integer.parseInt(ratingObj.getNumber("rating").toString());
                        if (preRating != ratingNum) {  //save only when the rating has changed
                            ratingObj.put("rating", ratingNum);
                            ratingObj.saveEventually();
                        }
                    }
                }
            }
        });
    }

    /**
     * Entry point for rating: it resolves the Stream row, then updateOrAddRating decides between
     * insert and update from the rows on the server.
     */
    protected void postRating(Stream stream, final boolean rating) {
        ParseQuery query = new ParseQuery("Stream");
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.getInBackground(stream.getObjectId(), new GetCallback() {
            @Override
            public void done(ParseObject parseStream, ParseException e) {
                if (e == null) {
                    //when successful
                    updateOrAddRating(parseStream, rating);
                }
            }
        });
    }
}
