package unnamed;

public final class UserSink {
	public String value;
	/**
	 * Building a UserSink attaches it to the profile's user field.
	 */
	public UserSink(SocialProfile socialProfile) { socialProfile.user = this; }
}
