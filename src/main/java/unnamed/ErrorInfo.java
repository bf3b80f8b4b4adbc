package unnamed;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

/**
 * The token of a completed delivery.
 */
public class ErrorInfo {
	private final IMqttDeliveryToken token;

	public ErrorInfo(IMqttDeliveryToken token) {
		this.token = token;
	}
}
