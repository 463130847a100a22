// Replacement of the Parse SDK's SignUpCallback (an abstract class, as in SDK 1.x) for this app.
package com.parse;

public abstract class SignUpCallback {

	public abstract void done(ParseException e);
}
