/*
 * Runs the DALI IPE as an OSGi bundle. The OsgiHost stub starts the activator with a CSE port and
 * an HTTP port, while a stub DALI gateway answers on port 5123. The test sends the same operations
 * over HTTP and as oneM2M primitives through the InterworkingService the bundle registers. The
 * token is read from the test's application.properties resource. Stopping the activator must leave
 * no InterworkingService registered.
 */
package com.pelranix.things.interworking.ipe.dali;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelranix.things.stubs.DaliGateway;
import com.pelranix.things.stubs.OsgiHost;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Collections;
import java.util.Properties;

import org.eclipse.om2m.commons.constants.ResponseStatusCode;
import org.eclipse.om2m.commons.resource.RequestPrimitive;
import org.eclipse.om2m.commons.resource.ResponsePrimitive;
import org.eclipse.om2m.interworking.service.InterworkingService;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;

/**
 * The IPE as a bundle, started by the OSGi host stand-in.
 */
class DaliActivatorTest {

	@Test
	void theBundleRunsTheIpeOnTheHostServicesUntilStopped() throws Exception {
		Properties properties = new Properties();
		properties.load(getClass().getResourceAsStream("application.properties"));
		String token = properties.getProperty("ipe.token");
		// The stub gateway is built with 2, and the test expects that ballast to appear as
		// thing_2.
		new DaliGateway(2).serve(new ServerSocket(5123));
		// Each port is learned by opening and closing a socket on port 0.
		int csePort = freePort();
		int httpPort = freePort();

		DaliActivator activator = new DaliActivator();
		BundleContext context = OsgiHost.start(activator, csePort, httpPort);
		String thing = "http://localhost:" + csePort + "/in-name/dali/thing_2/messages/payload/la";
		// Retries up to 50 times, 200 ms apart, which is about 10 seconds, until the thing's
		// latest content instance can be read, because the scan and the write happen in the
		// background after start.
		for (int i = 0; i < 50 && status("GET", thing) != 200; i++) {
			Thread.sleep(200);
		}
		assertEquals(200, status("GET", thing));
		assertEquals(200, status("GET", "http://localhost:" + csePort + "/in-name/dali/configuration/la"));

		// Further query values, such as deviceId and level, are appended after the op name in the
		// same URL.
		String servlet = "http://localhost:" + httpPort + "/dali?token=" + token + "&op=";
		assertEquals(200, status("POST", servlet + "check_status"));
		assertEquals(202, status("POST", servlet + "SET_LEVEL&deviceId=2&level=40"));

		InterworkingService ipe = context.getService(context.getServiceReference(InterworkingService.class));
		assertEquals(ResponseStatusCode.OK, execute(ipe, token, "check_status").getResponseStatusCode());
		// The primitive path gives the same answers as HTTP, because Response turns 200 into OK
		// and 202 into ACCEPTED.
		assertEquals(ResponseStatusCode.ACCEPTED, execute(ipe, token, "SET_LEVEL", "deviceId", "2", "level", "60").getResponseStatusCode());

		activator.stop(context);
		assertNull(context.getServiceReference(InterworkingService.class));
	}

	/**
	 * Each pair in parameters becomes one single-valued query entry, name first and value second,
	 * so an odd count would fail at parameters[i + 1].
	 */
	private ResponsePrimitive execute(InterworkingService ipe, String token, String operation, String... parameters) {
		RequestPrimitive request = new RequestPrimitive();
		request.setOperation(RequestPrimitive.CREATE);
		request.setTo(ipe.getAPOCPath());
		request.getQueryStrings().put("token", Collections.singletonList(token));
		request.getQueryStrings().put("op", Collections.singletonList(operation));
		for (int i = 0; i < parameters.length; i += 2) {
			request.getQueryStrings().put(parameters[i], Collections.singletonList(parameters[i + 1]));
		}
		return ipe.doExecute(request);
	}

	/**
	 * Only the status code is returned; the body is never read.
	 */
	private static int status(String method, String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		return connection.getResponseCode();
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
