package unnamed;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * An arrived push message.
 */
public class ServerRequest {
	private final MqttMessage message;

	public ServerRequest(MqttMessage message) {
		this.message = message;
	}

	public byte[] getPayload() {
		return message.getPayload();
	}
}
