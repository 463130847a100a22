// Stand-in for the Facebook SDK's Request for this app: the "me" request answers with a GraphUser made from the current Parse user.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;
import com.parse.ParseUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/**
	 * The session is ignored and nothing is sent, unlike the Facebook SDK, which asks the Graph
	 * API for the session's user.
	 */
	public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		ParseUser current = ParseUser.getCurrentUser();
		final GraphUser user = current == null || current.getObjectId() == null ? null
				: new Me(current.getObjectId(), current.getString("link"), current.getString("first_name"), current.getString("last_name"));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onCompleted(user, new Response());
			}
		});
	}

	private static class Me implements GraphUser {
		private final String id, link, firstName, lastName;

		Me(String id, String link, String firstName, String lastName) {
			this.id = id;
			this.link = link;
			this.firstName = firstName;
			this.lastName = lastName;
		}

		public String getId() {
			return id;
		}

		public String getUsername() {
			return "fb_" + id;
		}

		public String getLink() {
			return link;
		}

		public String getFirstName() {
			return firstName;
		}

		public String getLastName() {
			return lastName;
		}

		public Object getProperty(String propertyName) {
			return null;
		}
	}
}
