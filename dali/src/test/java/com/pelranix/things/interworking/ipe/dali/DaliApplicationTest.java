/*
 * Runs the standalone DALI IPE through its main method against an in-memory CSE on a free port and
 * a stub DALI gateway on port 5123 that reports ballasts 1 and 5. All settings are passed as
 * system properties before main runs on a daemon thread. The tests run in @Order sequence and
 * share that one running IPE, so each sees what earlier tests changed: configure lowers the
 * polling period that later tests rely on, and reset replaces the things. Every check of CSE
 * content goes through await, which retries until a resource exists and passes a predicate.
 */
package com.pelranix.things.interworking.ipe.dali;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelranix.things.interworking.ipe.common.utils.HttpClients;
import com.pelranix.things.interworking.ipe.dali.utils.PythonExecutor;
import com.pelranix.things.interworking.mapper.content.ContentConverters;
import com.pelranix.things.stubs.DaliGateway;
import com.pelranix.things.stubs.InMemoryCse;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The standalone IPE as its main starts it, against the CSE and DALI gateway stand-ins.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DaliApplicationTest {

	/**
	 * A random token for each run, set as a system property and sent with every request; the
	 * operations tests also look for it inside the stored links.
	 */
	private static final String TOKEN = UUID.randomUUID().toString();
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * One shared client for plain HTTP, used both for the CSE and for the IPE servlet.
	 */
	private static final Executor HTTP = HttpClients.createDefaultExecutor();

	private static int csePort;
	private static int httpPort;
	private static int httpsPort;

	@BeforeAll
	static void start() throws Exception {
		csePort = freePort();
		httpPort = freePort();
		httpsPort = freePort();
		InMemoryCse.serve(new InMemoryCse("in-name"), csePort);
		new DaliGateway(1, 5).serve(new ServerSocket(5123));

		// These are set before main starts, so the IPE finds them when it reads its properties. A
		// keep-alive period of 1 second and a short device period keep the later waits within what
		// await allows.
		System.setProperty("ipe.remote_node", "http://localhost:" + csePort + "/in-name");
		System.setProperty("ipe.token", TOKEN);
		System.setProperty("server.http.port", String.valueOf(httpPort));
		System.setProperty("server.https.port", String.valueOf(httpsPort));
		System.setProperty("ipe.keep_alive_period", "1");
		System.setProperty("ipe.device.enabled", "true");
		System.setProperty("ipe.device.period", "500");
		Thread application = new Thread(() -> {
			try {
				DaliApplication.main(new String[0]);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// A daemon thread, so the JVM can exit after the tests even though main keeps serving.
		application.setDaemon(true);
		application.start();
	}

	@Test
	@Order(1)
	void startCreatesTheAeStoresTheConfigurationAndServesHttpAndHttps() throws Exception {
		// An always-true check makes await simply wait until the resource exists; the node
		// returned is the resource inside the CSE's wrapper object.
		JsonNode ae = await("dali", node -> true);
		assertEquals("http://localhost:" + httpPort + "/dali", ae.path("poa").path(0).asText());
		assertTrue(await("dali/configuration/la", node -> true).path("con").asText().contains("\"pollingFrequency\":10000"));
		// The stored content escapes & as &amp;, and the reset link has to carry this run's token.
		assertTrue(await("dali/configuration/operations/la", node -> true).path("con").asText().contains("op=reset&amp;token=" + TOKEN));

		assertEquals(200, status(post("check_status", null)));
		// The HTTPS port is called with the trusting executor, and the body must be exactly the
		// JSON of a successful Message.
		HttpResponse https = HttpClients.createTrustingCertsExecutor()
				.execute(Request.Post("https://localhost:" + httpsPort + "/dali?op=check_status&token=" + TOKEN)).returnResponse();
		assertEquals("{\"success\":true,\"message\":\"Hello!\"}", EntityUtils.toString(https.getEntity()));
	}

	@Test
	@Order(2)
	void eachBallastBecomesAThingWithItsLevel() throws Exception {
		// Both ballasts the stub reports become things, thing_1 and thing_5, each with payload 254
		// decoded from the oBIX content.
		assertEquals("254", payload(await("dali/thing_1/messages/payload/la", node -> true)));
		assertEquals("254", payload(await("dali/thing_5/messages/payload/la", node -> true)));
		String operations = await("dali/thing_5/operations/la", node -> true).path("con").asText();
		assertTrue(operations.contains("op=SET_LEVEL&amp;token=" + TOKEN + "&amp;deviceId=5"), operations);
	}

	@Test
	@Order(3)
	void configureAppliesAndStoresAValidConfigurationOnly() throws Exception {
		// A truncated body gets 400. The valid configure that follows points the IPE at the same
		// stub gateway with a polling period of 500, and await waits until the stored
		// configuration shows that period.
		assertEquals(400, status(post("configure", "{\"pollingFrequency\":")));
		HttpResponse applied = post("configure", "{\"host\":\"localhost\",\"port\":5123,\"pollingFrequency\":500}");
		assertEquals(200, status(applied));
		assertTrue(EntityUtils.toString(applied.getEntity()).contains("Configuration applied"));
		await("dali/configuration/la", node -> node.path("con").asText().contains("\"pollingFrequency\":500"));
	}

	@Test
	@Order(4)
	void setLevelIsTakenByTheBallastAndPublishedByTheNextPoll() throws Exception {
		// The reply is 202; that the level took effect is shown by a later poll, which publishes
		// 100 as thing_5's payload.
		assertEquals(202, status(post("SET_LEVEL&deviceId=5&level=100", null)));
		// The polling period is now 500 ms
		await("dali/thing_5/messages/payload/la", node -> "100".equals(payload(node)));

		// A missing level and a device the gateway does not have, 9, both give 400.
		assertEquals(400, status(post("SET_LEVEL&deviceId=5", null)));
		assertEquals(400, status(post("SET_LEVEL&deviceId=9&level=3", null)));
	}

	@Test
	@Order(5)
	void checksAnswerAndAccessNeedsTheToken() throws Exception {
		HttpResponse checkConfig = post("check_config", null);
		assertEquals(200, status(checkConfig));
		// check_config answers 200 even though its message says the configuration cannot be
		// checked.
		assertTrue(EntityUtils.toString(checkConfig.getEntity()).contains("Cannot check configuration"));
		// Without a token the HTTP answer is 401, which the primitive path would turn into
		// ACCESS_DENIED.
		assertEquals(401, HTTP.execute(Request.Post("http://localhost:" + httpPort + "/dali?op=check_status")).returnResponse().getStatusLine().getStatusCode());
		assertEquals(404, status(post("unknown", null)));
	}

	@Test
	@Order(6)
	void resetClearsTheThingsAndTheNextPollWritesThemAgain() throws Exception {
		// A changed ri under the same name shows that reset removed thing_1 and the next poll
		// wrote it again as a new resource.
		String thingId = await("dali/thing_1", node -> true).path("ri").asText();
		assertEquals(200, status(post("reset", null)));
		JsonNode thing = await("dali/thing_1", node -> !thingId.equals(node.path("ri").asText()));
		assertNotEquals(thingId, thing.path("ri").asText());
	}

	@Test
	@Order(7)
	void keepAliveTouchesTheAeAndDeviceDataIsWritten() throws Exception {
		// lt is the oneM2M last-modified time; await allows about 20 seconds, far more than the
		// 1-second keep-alive period.
		String lastModified = await("dali", node -> true).path("lt").asText();
		await("dali", node -> !lastModified.equals(node.path("lt").asText()));

		String device = await("dali/device/la", node -> true).path("con").asText();
		// The deviceId in the stored device data must equal the local host name.
		assertEquals(InetAddress.getLocalHost().getHostName(), JSON.readTree(device).path("deviceId").asText());
	}

	@Test
	@Order(8)
	void theScriptsReachTheGatewayTheyAreGiven() throws Exception {
		// A second stub gateway on its own free port, so the scripts are tested against an address
		// other than the IPE's 5123.
		ServerSocket socket = new ServerSocket(0);
		new DaliGateway(7).serve(socket);
		// setLevel followed by findBallasts on the same gateway: only ballast 7 is found, and it
		// now reports level 30.
		PythonExecutor.setLevel("localhost", socket.getLocalPort(), 7, 30);
		Map<Integer, DaliDevice> devices = PythonExecutor.findBallasts("localhost", socket.getLocalPort());
		assertEquals(Collections.singleton(7), devices.keySet());
		assertEquals(30, devices.get(7).getLevel());
	}

	private static HttpResponse post(String operation, String body) throws Exception {
		// The operation text is placed unencoded between op= and &token=, so it can carry extra
		// values, as in SET_LEVEL&deviceId=5&level=100.
		Request request = Request.Post("http://localhost:" + httpPort + "/dali?op=" + operation + "&token=" + TOKEN);
		if (body != null) {
			request.bodyString(body, ContentType.APPLICATION_JSON);
		}
		return HTTP.execute(request).returnResponse();
	}

	private static int status(HttpResponse response) {
		return response.getStatusLine().getStatusCode();
	}

	private static String payload(JsonNode contentInstance) {
		// Decodes the oBIX content of a content instance and returns its payload field, for
		// example "254".
		return (String) ContentConverters.OBIX_CONTENT_CONVERTER.deserialize(contentInstance.path("con").asText()).get("payload");
	}

	/**
	 * The resource at this path under the CSE base, once it is there and passes the check.
	 */
	private static JsonNode await(String path, Predicate<JsonNode> check) throws Exception {
		// Up to 100 tries 200 ms apart, about 20 seconds, before the test fails.
		for (int i = 0; i < 100; i++) {
			HttpResponse response = HTTP.execute(Request.Get("http://localhost:" + csePort + "/in-name/" + path)).returnResponse();
			if (status(response) == 200) {
				// The CSE wraps the resource in an object with a single field, and
				// elements().next() takes the resource inside it.
				JsonNode resource = JSON.readTree(EntityUtils.toString(response.getEntity())).elements().next();
				if (check.test(resource)) {
					return resource;
				}
			} else {
				// A body that is not used is consumed so the connection goes back to the shared
				// client.
				EntityUtils.consume(response.getEntity());
			}
			Thread.sleep(200);
		}
		// fail always throws, so this return only gives the method the value its signature needs.
		return fail("Not found in time: " + path);
	}

	/**
	 * Opens and closes a socket on port 0 to learn a port the system had free at that moment.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
