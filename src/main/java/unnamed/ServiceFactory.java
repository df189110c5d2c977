package unnamed;

/**
 * Hands out the social service; one instance serves every caller.
 */
public final class ServiceFactory {
	private SocialService service;

	public SocialService getService() {
		if (service == null) {
			service = new SocialService();
		}
		return service;
	}
}
