// Replacement of the Parse SDK's FindCallback (an abstract class, as in SDK 1.x) for this app.
package com.parse;

import java.util.List;

public abstract class FindCallback<T extends ParseObject> {

	public abstract void done(List<T> objects, ParseException e);
}
