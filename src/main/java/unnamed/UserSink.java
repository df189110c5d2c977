/*
 * Holder for user fields; constructing one sets it as the profile's user.
 */
package unnamed;

public final class UserSink {
	public String id;
	public String name, picture;
	public UserSink(SocialProfile socialProfile) { socialProfile.user = this; }
}
