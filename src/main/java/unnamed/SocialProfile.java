package unnamed;

import java.util.Vector;

/**
 * The social service's answer: the raw message, its status, the fields of the service, the user it
 * names and the user's friends.
 */
public final class SocialProfile {
	public UserSink user;
	public final Vector friends = new Vector();
	public String userName, socialStatus, facebookAppId, facebookAppSecret, facebookAccessToken,
			twitterConsumerKey, twitterConsumerSecret, twitterAccessToken, twitterAccessTokenSecret,
			linkedinApiKey, linkedinSecretKey, linkedinAccessToken, linkedinAccessTokenSecret;
	private String response;
	private boolean status;

	public void setResponse(String response) {
		this.response = response;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	/**
	 * True when the service answered with success.
	 */
	public boolean isValid() {
		return status;
	}
}
