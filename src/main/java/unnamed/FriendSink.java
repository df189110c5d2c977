package unnamed;

/**
 * Receives the fields of one friend in a social profile; they are read and not kept.
 */
public final class FriendSink {

	public FriendSink(SocialProfile socialProfile) { }
}
