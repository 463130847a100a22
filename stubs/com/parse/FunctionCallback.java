// Replacement of the Parse SDK's FunctionCallback (an abstract class, as in SDK 1.x) for this app.
package com.parse;

public abstract class FunctionCallback<T> {

	public abstract void done(T object, ParseException e);
}
