package unnamed;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * A Paho MqttException under the project's name; getReasonCode is Paho's.
 */
public class PushException extends MqttException {

	public PushException(MqttException e) {
		super(e.getReasonCode(), e.getCause());
	}
}
