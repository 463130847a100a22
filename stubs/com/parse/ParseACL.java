// Replacement of the Parse SDK's ParseACL for this app: accepted and not kept (the in-process backend has no access rules).
package com.parse;

public class ParseACL {

	public void setPublicReadAccess(boolean allowed) {
	}

	public static void setDefaultACL(ParseACL acl, boolean withAccessForCurrentUser) {
	}
}
