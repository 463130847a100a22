// Replacement of the Parse SDK's GetCallback (an abstract class, as in SDK 1.x) for this app.
package com.parse;

public abstract class GetCallback<T extends ParseObject> {

	public abstract void done(T object, ParseException e);
}
