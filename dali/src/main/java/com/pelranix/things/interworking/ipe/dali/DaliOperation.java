/*
 * Handles SET_LEVEL requests for DALI lamps. match accepts a request whose first op value is
 * SET_LEVEL; execute then reads deviceId and level, looks the device up in the DaliApi cache held
 * by the application's scheduler, and sends the level through DaliApi.setLampLevel. getData builds
 * the per-thing operation data that DaliApi attaches to each Thing, naming the operation, its
 * level parameter and a URL fragment with the thing id. Only addresses found by an earlier
 * successful device refresh can be looked up.
 */
package com.pelranix.things.interworking.ipe.dali;

import com.pelranix.things.interworking.data.OperationData;
import com.pelranix.things.interworking.data.Thing;
import com.pelranix.things.interworking.ipe.common.operations.Operation;
import com.pelranix.things.interworking.ipe.common.operations.Request;
import com.pelranix.things.interworking.ipe.common.operations.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Set level operation.
 */
public class DaliOperation extends Operation {

	/**
	 * The operation name.
	 */
	public static final String OPERATION_NAME = "SET_LEVEL";

	/**
	 * The scheduler
	 */
	private final DaliScheduler scheduler;

	/**
	 * Set level operation.
	 * 
	 * @param scheduler
	 *                      the scheduler
	 */
	public DaliOperation(DaliScheduler scheduler) {
		this.scheduler = scheduler;
	}

	@Override
	public boolean match(Request request) {
		// The comparison is case-sensitive, so only the exact value SET_LEVEL matches.
		return OPERATION_NAME.equals(request.getQueryParams().get("op").get(0));
	}

	@Override
	public void execute(Request request, Response response) throws IOException {		
		// Without a deviceId parameter nothing is set on the response.
		if (request.getQueryParams().containsKey("deviceId")) {
			String deviceId = request.getQueryParams().get("deviceId").get(0);
			String levelToSet = "";
			if (request.getQueryParams().containsKey("level")) {
				levelToSet = request.getQueryParams().get("level").get(0);
				// The level is URL-decoded once more before it is parsed, so a value such as "50"
				// is still 50.
				levelToSet = URLDecoder.decode(levelToSet, StandardCharsets.UTF_8.name());
			}
			if (request.getQueryParams().get("op").get(0).equalsIgnoreCase(OPERATION_NAME)) {
				DaliApi api = DaliApplication.scheduler.getApi();
				// The cache is keyed by bus address, so deviceId "5" looks up key 5.
				DaliDevice daliDevice = api.getDaliDevices().get(Integer.parseInt(deviceId));
				LOGGER.debug("Device id {}, ddevice {}", deviceId, daliDevice);
				try {
					// setLampLevel returns an empty string, so the content is empty. An
					// IOException from the script run leaves execute; only InterruptedException is
					// turned into status 500.
					response.setContent(api.setLampLevel(daliDevice, Integer.parseInt(levelToSet)));
					response.setStatus(HttpURLConnection.HTTP_CREATED);
					response.setStatus(HttpURLConnection.HTTP_ACCEPTED);
				} catch (InterruptedException e) {
					LOGGER.error("error", e);
					response.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR);
				}
			} else {
				response.setStatus(HttpURLConnection.HTTP_NOT_FOUND);
			}
		}
	}

	/**
	 * Get set level operation data.
	 * 
	 * @param thing
	 *                  the thing
	 * @return the operation data
	 */
	public static OperationData getData(Thing thing) {
		return new SetLevelOperationData(thing);
	}

	/**
	 * Set level operation data class.
	 */
	private static class SetLevelOperationData extends OperationData {

		/**
		 * The thing.
		 */
		private final Thing thing;

		/**
		 * Set level Operation Data constructor.
		 * 
		 * @param thing
		 *                  the thing
		 */
		public SetLevelOperationData(Thing thing) {
			this.thing = thing;
			this.name = OPERATION_NAME;
			// This advertises the single "level" parameter that execute reads.
			this.addParameter("level", String.class);
		}

		/**
		 * Get URL of this operation.
		 */
		@Override
		public String getUrl() {
			// Gives the deviceId query fragment, for example "&deviceId=5" for thing id "5", which
			// execute parses back.
			return "&deviceId=" + thing.getId();
		}
	}
}
