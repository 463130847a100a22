// Stand-in for the Facebook SDK's Response for this app: carries nothing.
package com.facebook;

public class Response {
}
