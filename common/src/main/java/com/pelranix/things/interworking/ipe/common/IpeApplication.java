/*
 * Runs an IPE as a standalone process with an embedded Jetty server. run() loads properties and
 * configuration, starts initIpe/startIpe on a separate "ipe-thr" thread, and then serves the
 * servlet from initHttpServlet() on the calling thread. Until that thread has created the AE, the
 * servlet answers 503. Subclasses provide their own main, which must call run().
 */
package com.pelranix.things.interworking.ipe.common;

import com.pelranix.things.interworking.ipe.common.configuration.IpeConfiguration;
import com.pelranix.things.interworking.ipe.common.properties.IpeProperties;
import com.pelranix.things.interworking.ipe.common.properties.ServiceMode;
import com.pelranix.things.onem2m_client.http.HttpResourceFactory;

import org.cfg4j.source.system.EnvironmentVariablesConfigurationSource;
import org.cfg4j.source.system.SystemPropertiesConfigurationSource;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public abstract class IpeApplication<C extends IpeConfiguration> extends IpeService<C> {

    /**
     * Holds the "ipe-thr" thread that initialises the IPE alongside the server.
     */
    private Thread currentThread;

    public static void main(String[] args) throws Exception {
        throw new UnsupportedOperationException("Must override method main to run application");
    }

    /**
     * Properties must be set before configuration, and the IPE thread is started before
     * startServer() because the server call blocks until Jetty stops.
     */
    public final void run() throws Exception {
        setProperties(initProperties());
        setConfiguration(initConfiguration());
        runIpe();
        startServer();
    }

    protected void runIpe() {
        // Runs initialisation off the main thread so the HTTP server can start even while the CSE
        // is slow to answer.
        currentThread = new Thread(() -> {
            try {
                initIpe(getConfiguration(), new HttpResourceFactory(getProperties().getRemoteNode()));
                startIpe();
            } catch (Exception e) {
                LOGGER.error("Cannot start IPE", e);
                // A failed initialisation ends the whole process with exit status 9 instead of
                // leaving a server with no AE.
                System.exit(9);
            }

        }, "ipe-thr");
        currentThread.start();
    }

    /**
     * Sources in order: the package classpath, files in the working directory, then its config/
     * and configuration/ subfolders, then environment variables and system properties. Any failure
     * is logged and yields properties with no sources.
     */
    private IpeProperties initProperties() {
        try {
            String packagePath = getClass().getPackage().getName().replaceAll("\\.", "/");

            return new IpeProperties(ServiceMode.STANDALONE,
                    IpeProperties.classpathSource(packagePath, "application"),
                    IpeProperties.fileSource(System.getProperty("user.dir"), "application"),
                    IpeProperties.fileSource(System.getProperty("user.dir"), "application-" + getName()),
                    IpeProperties.fileSource(System.getProperty("user.dir"), "config", "application"),
                    IpeProperties.fileSource(System.getProperty("user.dir"), "config", "application-" + getName()),
                    IpeProperties.fileSource(System.getProperty("user.dir"), "configuration", "application"),
                    IpeProperties.fileSource(System.getProperty("user.dir"), "configuration", "application-" + getName()),
                    new EnvironmentVariablesConfigurationSource(),
                    new SystemPropertiesConfigurationSource());
        } catch (Exception e) {
            LOGGER.error("Cannot read properties", e);
            return new IpeProperties(ServiceMode.STANDALONE);
        }
    }

    /**
     * Blocks on server.join() until the server stops. Startup or runtime errors are only logged,
     * and the server is destroyed in every case.
     */
    protected void startServer() throws Exception {
        int httpPort = getProperties().getServerHttpPort();
        int httpsPort = getProperties().getServerHttpsPort();
        String path = getProperties().getServerHttpPath();
        Server server = new Server();

        // Listens on both ports at once: plain HTTP and HTTPS.
        server.setConnectors(new Connector[]{createConnector(httpPort), createSslConnector(httpsPort)});

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        server.setHandler(context);

        context.addServlet(new ServletHolder(initHttpServlet()), path + "/*");

        try {
            LOGGER.debug("Starting HTTP server (http:{},https:{})", httpPort, httpsPort);
            server.start();
            LOGGER.debug("Server started, listening on path {}", path);
            server.join();
        } catch (Exception e) {
            LOGGER.warn("Server error", e);
        } finally {
            server.destroy();
        }
    }

    private Connector createConnector(int port) {
        Connector connector = new SelectChannelConnector();
        connector.setPort(port);

        return connector;
    }

    private Connector createSslConnector(int sslPort) {
        SslSelectChannelConnector sslConnector = new SslSelectChannelConnector();
        sslConnector.setPort(sslPort);

        SslContextFactory contextFactory = sslConnector.getSslContextFactory();
        // The keystore must be on the classpath; if it is absent, getResource returns null and
        // toExternalForm throws.
        contextFactory.setKeyStorePath(
                getClass().getClassLoader().getResource("com/pelranix/things/interworking/ipe/common/keystore.jks").toExternalForm());
        contextFactory.setKeyStorePassword("<KEYSTORE_PASSWORD>");
        contextFactory.setKeyManagerPassword("<KEYSTORE_PASSWORD>");

        return sslConnector;
    }

}
