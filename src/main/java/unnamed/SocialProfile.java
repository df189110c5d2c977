package unnamed;

/**
 * The social service's answer: the raw message, its status and the user it names.
 */
public final class SocialProfile {
	public UserSink user;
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
