// Stand-in for the Facebook SDK's Session for this app: an empty token that ParseFacebookUtils.getSession() hands out.
package com.facebook;

public class Session {
}
