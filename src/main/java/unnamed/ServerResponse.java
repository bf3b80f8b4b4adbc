package unnamed;

/**
 * The topic a push message arrived on.
 */
public class ServerResponse {
	private final String topic;

	public ServerResponse(String topic) {
		this.topic = topic;
	}
}
