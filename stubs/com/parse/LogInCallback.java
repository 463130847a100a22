// Replacement of the Parse SDK's LogInCallback (an abstract class, as in SDK 1.x) for this app.
package com.parse;

public abstract class LogInCallback {

	public abstract void done(ParseUser user, ParseException e);
}
