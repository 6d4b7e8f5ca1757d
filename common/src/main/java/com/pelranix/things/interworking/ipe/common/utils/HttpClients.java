/*
 * Builds Apache HttpClient instances and fluent Executors that route traffic through an HTTP proxy
 * taken from JVM system properties. Both client factories pass their builder through
 * configureProxy before build(), and the Request overload applies the same proxy to single fluent
 * requests. configureProxy calls getProxyHost each time instead of caching a result, so changing
 * the properties affects only clients and requests configured afterwards. getProxyHost returns
 * null, meaning a direct connection, unless both http.proxyHost and http.proxyPort are set and the
 * port parses as an integer. The Executor factories wrap a freshly built client.
 */
package com.pelranix.things.interworking.ipe.common.utils;

import embedded_libs.com.google.common.base.Strings;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClients {

	public static final Logger LOGGER = LoggerFactory.getLogger(HttpClients.class);

	/**
	 * Creates a new client on every call, with the proxy applied if one is configured and builder
	 * defaults for everything else.
	 */
	public static HttpClient createDefault() {
		HttpClientBuilder builder = HttpClientBuilder.create();
		return configureProxy(builder).build();
	}

	public static HttpClient createTrustingCertsClient()
			throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
		HttpClientBuilder b = HttpClientBuilder.create();
		// setup a Trust Strategy that allows all certificates.
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, new TrustManager[] { new AlwaysTrustManager() }, null);
		b.setSslcontext(sslContext);
		// don't check Hostnames, either.
		// -- use SSLConnectionSocketFactory.getDefaultHostnameVerifier(), if you don't want to weaken
		X509HostnameVerifier hostnameVerifier = new TrustingHostnameVerifier();

		// here's the special part:
		// -- need to create an SSL Socket Factory, to use our weakened
		// "trust strategy";
		// -- and create a Registry, to register it.
        SSLContextBuilder sslContextBuilder = new SSLContextBuilder();
        sslContextBuilder.loadTrustMaterial(null, (chain, authType) -> true);

		SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContextBuilder.build(), hostnameVerifier);
		Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", sslsf).build();

		// now, we create connection-manager using our Registry.
		// -- allows multi-threaded use
		PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
		b.setConnectionManager(connMgr);

		// finally, build the HttpClient
		return configureProxy(b).build();
	}

	/**
	 * Each call builds its own client, so executors from separate calls share no connections.
	 */
	public static Executor createDefaultExecutor() {
		return Executor.newInstance(createDefault());
	}

	public static Executor createTrustingCertsExecutor()
			throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		return Executor.newInstance(createTrustingCertsClient());
	}

	/**
	 * A null request is returned as null; otherwise viaProxy's result is reassigned so the
	 * returned request carries the proxy, and with no proxy configured the request comes back
	 * unchanged.
	 */
	public static Request configureProxy(Request request) {
		if (request != null) {
			HttpHost proxyHost = getProxyHost();
			if (proxyHost != null) {
				request = request.viaProxy(proxyHost);
			}
		}
		return request;
	}

	/**
	 * Changes and returns the same builder so the call can be chained straight into build().
	 */
	public static HttpClientBuilder configureProxy(HttpClientBuilder builder) {
		HttpHost proxyHost = getProxyHost();
		if (proxyHost != null) {
			builder.setProxy(proxyHost);
		}
		return builder;
	}

	/**
	 * Example: http.proxyHost set to a host name and http.proxyPort set to 3128 with no scheme
	 * gives new HttpHost(name, 3128, null), which uses HttpHost's default http scheme.
	 */
	private static HttpHost getProxyHost() {
		HttpHost host = null;
		try {
			// retrieve proxy parameters
			String proxyHost = System.getProperty("http.proxyHost");
			if (!Strings.isNullOrEmpty(proxyHost)) {
				// retrieve proxy scheme
				String proxyScheme = System.getProperty("http.proxyScheme");
				// An empty scheme becomes null so that HttpHost falls back to its default scheme
				// instead of taking an empty one.
				if (Strings.isNullOrEmpty(proxyScheme)) {
					proxyScheme = null;
				}
				// retrieve proxy port
				String proxyPortValue = System.getProperty("http.proxyPort");
				// With a host but no port, no proxy is used at all.
				if (!Strings.isNullOrEmpty(proxyPortValue)) {
					// A non-numeric port such as "abc" throws NumberFormatException, which the
					// catch below handles, so the result stays null.
					Integer proxyPort = Integer.valueOf(proxyPortValue);
					// prepare proxy
					host = new HttpHost(proxyHost, proxyPort, proxyScheme);
					LOGGER.info("Use http proxy {}:{}", proxyHost, proxyPort);
				}
			}
		} catch (Exception e) {
			// Any failure is logged and swallowed, so callers build without a proxy instead of
			// failing.
			LOGGER.warn("Cannot configure proxy", e);
		}
		return host;
	}

	private static class AlwaysTrustManager implements X509TrustManager {

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

	}

	private static final class TrustingHostnameVerifier implements X509HostnameVerifier {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}

		public void verify(String hostname, SSLSocket sslSocket) throws IOException {
		}

		public void verify(String hostname, X509Certificate cert) throws SSLException {
		}

		public void verify(String hostname, String[] cns, String[] subjectAlts) throws SSLException {
		}
	}
}
