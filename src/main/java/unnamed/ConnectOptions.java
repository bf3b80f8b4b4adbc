package unnamed;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

/**
 * Paho's connect options under the project's name.
 */
public class ConnectOptions extends MqttConnectOptions {
}
