package unnamed;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * The push client: a thin layer over Paho's MqttClient.
 */
public class PushClient {
	private final MqttClient client;

	public PushClient(String serverUri, String clientId, ClientPersistence persistence) throws PushException {
		try {
			client = new MqttClient(serverUri, clientId, persistence);
		} catch (MqttException e) {
			throw new PushException(e);
		}
	}

	public void connect(ConnectOptions options) throws PushException {
		try {
			client.connect(options);
		} catch (MqttException e) {
			throw new PushException(e);
		}
	}

	public void subscribe(String topic, int qos) throws PushException {
		try {
			client.subscribe(topic, qos);
		} catch (MqttException e) {
			throw new PushException(e);
		}
	}

	public void disconnect() throws PushException {
		try {
			client.disconnect();
		} catch (MqttException e) {
			throw new PushException(e);
		}
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	/**
	 * Lost connection goes to onException, an arrived message to onResponse and a completed
	 * delivery to onError.
	 */
	public void setCallback(final RequestCallback callback) {
		client.setCallback(new MqttCallback() {
			@Override
			public void connectionLost(Throwable cause) {
				callback.onException(cause);
			}

			@Override
			public void messageArrived(String topic, MqttMessage message) {
				callback.onResponse(new ServerResponse(), new ServerRequest(message));
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
				callback.onError(new ErrorInfo());
			}
		});
	}
}
