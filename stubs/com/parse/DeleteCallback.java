// Replacement of the Parse SDK's DeleteCallback (an abstract class, as in SDK 1.x) for this app.
package com.parse;

public abstract class DeleteCallback {

	public abstract void done(ParseException e);
}
