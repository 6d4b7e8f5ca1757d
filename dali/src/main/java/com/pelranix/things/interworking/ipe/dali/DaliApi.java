package com.pelranix.things.interworking.ipe.dali;

import com.pelranix.things.interworking.data.Connectivity;
import com.pelranix.things.interworking.data.ConnectivityType;
import com.pelranix.things.interworking.data.Device;
import com.pelranix.things.interworking.data.Message;
import com.pelranix.things.interworking.data.Thing;
import com.pelranix.things.interworking.data.Topic;
import com.pelranix.things.interworking.ipe.dali.utils.PythonExecutor;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton that turns the devices found on the dali bus into Things and sets lamp levels, both
 * through the python scripts.
 */
public class DaliApi {

	public static final Logger LOGGER = LoggerFactory.getLogger(DaliApi.class);
	/**
	 * Instance du singleton.
	 */
	private static DaliApi me = null;
	/**
	 * Replaced as a whole by each successful refresh; a failed refresh leaves the previous map,
	 * and it stays empty until one succeeds.
	 */
	private Map<Integer, DaliDevice> daliDevices = new HashMap<>();
	private DaliConfiguration configuration;

	/**
	 * Private constructor for singleton pattern.
	 */
	private DaliApi(DaliConfiguration conf) {
		configuration = conf;
	}

	/**
	 * Get the api instance to use.
	 *
	 * @param conf
	 *                 the configuration
	 * @return the single instance of DaliApi
	 */

	public static DaliApi getInstance(DaliConfiguration conf) {
		// Only the first configuration passed is kept; every later call returns that same instance
		// and ignores conf.
		if (me == null) {
			me = new DaliApi(conf);
		}
		return me;
	}

	/**
	 * Fetch things from the dali bus. Refresh the available dali devices and
	 * transform them to a list of Thing
	 * 
	 * @param host
	 *                    the host
	 * @param port
	 *                    the port
	 * @param ipeName
	 *                    the application name
	 * @return all the things fetched from the dali bus
	 */
	public List<Thing> fetchThings(String host, int port, String ipeName) {
		List<Thing> things = new ArrayList<>();
		// If the refresh fails, the loop runs over the map from the last successful refresh.
		refreshDaliAvailableDevicesInstances(host, port);
		for (Map.Entry<Integer, DaliDevice> device : daliDevices.entrySet()) {
			things.add(makeThing(device.getValue(), ipeName));
		}
		return things;
	}

	/**
	 * Make a Thing.
	 * 
	 * @param daliDevice
	 *                       the dali device from what to create the thing
	 * @param ipeName
	 *                       the application name
	 * @return the created thing
	 */
	private Thing makeThing(DaliDevice daliDevice, String ipeName) {
		// Get the name
		Thing thing = new Thing(daliDevice.getAddress() + "");
		// Thing id, thing name, device id and device name are all the bus address as text, e.g.
		// address 5 gives "5"; DaliOperation parses it back with Integer.parseInt.
		thing.setName(daliDevice.getAddress() + "");
		thing.getAdditionalProperties().put("ipeName", ipeName);
		// Create the sub-elements
		createDevice(thing, daliDevice);
		createConnectivity(thing);
		createTopics(thing, daliDevice);
		// The SET_LEVEL operation data builds its URL from the thing id set above.
		thing.getOperations().add(DaliOperation.getData(thing));
		return thing;
	}

	private void createDevice(Thing thing, DaliDevice daliDevice) {
		Device device = new Device();
		device.setName(daliDevice.getAddress() + "");
		device.setId(daliDevice.getAddress() + "");
		device.setDeviceType(daliDevice.getType());
		thing.setDevice(device);
	}

	private void createConnectivity(Thing thing) {
		Connectivity connectivity = new Connectivity();
		connectivity.setRawStatus("Connected");
		connectivity.setType(ConnectivityType.DALI);
		thing.setConnectivity(connectivity);
	}

	private void createTopics(Thing thing, DaliDevice daliDevice) {
		// Create the topic
		Topic topic = new Topic();
		// And now the message 'payload'
		Message message = new Message(topic);
		// The level is published as text; a device listed without a level carries -1.
		message.setPayload(daliDevice.getLevel().toString());
		message.setTimestamp(ZonedDateTime.now());
		// Add the 'payload' message to the topic
		topic.getMessages().add(message);
		// Append some logs
		LOGGER.debug(
				"Thing: " + thing.getId() + ", message: " + message.getPayload() + " @ " + message.getTimestamp());
		// Add the topic to the thing
		topic.setName("payload");
		// Each thing gets exactly one topic, named payload, holding one message with the level
		// read at this refresh.
		thing.getTopics().add(topic);
	}

	/**
	 * Errors are logged, not thrown; the caller then gets the previous map, or an empty one if no
	 * refresh has succeeded yet.
	 */
	public Map<Integer, DaliDevice> refreshDaliAvailableDevicesInstances(String host, int port) {
		try {
			daliDevices = PythonExecutor.findBallasts(host, port);
		} catch (Exception e) {
			LOGGER.error("Error when refreshing dali available devices ballast.", e);
		}
		return daliDevices;
	}

	public Map<Integer, DaliDevice> getDaliDevices() {
		return daliDevices;
	}

	/**
	 * daliDevice must not be null. The level goes through the gateway of the configuration. Returns
	 * an empty string on success; failures surface only as exceptions.
	 */
	public String setLampLevel(DaliDevice daliDevice, int level) throws IOException, InterruptedException {
		PythonExecutor.setLevel(configuration.getHost(), configuration.getPort(), daliDevice.getAddress(), level);
		return "";
	}

}
