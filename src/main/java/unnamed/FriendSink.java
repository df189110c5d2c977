package unnamed;

/**
 * Receives the fields of one friend in a social profile.
 */
public final class FriendSink {
	public String name, picture, id;
	public boolean installed;

	/**
	 * Building a FriendSink adds it to the profile's friends.
	 */
	public FriendSink(SocialProfile socialProfile) { socialProfile.friends.addElement(this); }
}
