/*
 * Checks that the default executor of HttpClients follows the standard http.proxyHost and
 * http.proxyPort system properties. A local HttpServer on a free port acts as the proxy: it
 * records each request URI and answers "proxied". The target host is in the reserved .invalid
 * domain, which does not resolve, so the answer has to come through the proxy. The finally block
 * clears both properties and stops the server, so later tests do not go through it.
 */
package com.pelranix.things.interworking.ipe.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.fluent.Request;
import org.junit.jupiter.api.Test;

class HttpClientsTest {

	@Test
	void theDefaultExecutorGoesThroughTheProxyOfTheSystemProperties() throws Exception {
		List<String> proxied = new CopyOnWriteArrayList<>();
		HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		proxy.createContext("/", exchange -> {
			proxied.add(exchange.getRequestURI().toString());
			byte[] body = "proxied".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		proxy.start();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
		try {
			String answer = HttpClients.createDefaultExecutor().execute(Request.Get("http://ipe.invalid/things")).returnContent().asString();
			assertEquals("proxied", answer);
			// A proxy receives the absolute URI in the request line, so the recorded URI is the
			// full target URL and not just /things.
			assertEquals("http://ipe.invalid/things", proxied.get(0));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			proxy.stop(0);
		}
	}
}
