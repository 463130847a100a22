// Stand-in for the Facebook SDK's GraphUser for this app: the getters the app reads.
package com.facebook.model;

public interface GraphUser {

	String getId();

	String getUsername();

	String getLink();

	String getFirstName();

	String getLastName();

	Object getProperty(String propertyName);
}
