/*
 * Plain holder for one user's rating of one stream: the stream's id, whether the user has rated it
 * before, and the rating value, which defaults to 0 until set.
 */
package com.pelnebex.android.app.radio.beans;

public class Rating {

	private String streamID;
	private boolean hasUserRatedBefore; // Has user rated this stream before?
	private int userRating;

	public String getStreamID() {
		return streamID;
	}

	public void setStreamID(String streamID) {
		this.streamID = streamID;
	}

	public boolean isHasUserRatedBefore() {
		return hasUserRatedBefore;
	}

	public void setHasUserRatedBefore(boolean hasUserRatedBefore) {
		this.hasUserRatedBefore = hasUserRatedBefore;
	}

	public int getUserRating() {
		return userRating;
	}

	public void setUserRating(int userRating) {
		this.userRating = userRating;
	}

}
