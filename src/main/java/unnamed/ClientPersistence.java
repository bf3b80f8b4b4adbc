package unnamed;

import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The push client's message store: Paho's in-memory persistence.
 */
public class ClientPersistence extends MemoryPersistence {
}
