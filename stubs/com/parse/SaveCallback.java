// Replacement of the Parse SDK's SaveCallback (an abstract class, as in SDK 1.x) for this app.
package com.parse;

public abstract class SaveCallback {

	public abstract void done(ParseException e);
}
