// Replacement of the Parse SDK's ParseInstallation for this app: one installation (class "_Installation") with its push "channels".
package com.parse;

import java.util.List;

public class ParseInstallation extends ParseObject {

	static ParseInstallation current;

	ParseInstallation() {
		super("_Installation");
	}

	public static ParseInstallation getCurrentInstallation() {
		if (current == null) {
			List<ParseObject> stored = Parse.all("_Installation");
			current = stored.isEmpty() ? new ParseInstallation() : (ParseInstallation) stored.get(0);
		}
		return current;
	}
}
