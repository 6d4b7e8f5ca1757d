/*
 * Runs an IPE inside an OSGi framework: start() builds the concrete IpeService, loads its
 * properties and configuration, then waits for services to appear. A CseService tracker
 * initialises and starts the IPE once a CSE is available. An InterworkingService registration
 * routes oneM2M primitives into the service's router. An HttpService tracker mounts the service's
 * servlet. The router is created when the servlet is first built, and executePrimitiveRequest
 * depends on it.
 */
package com.pelranix.things.interworking.ipe.common;

import com.pelranix.things.interworking.ipe.common.configuration.IpeConfiguration;
import com.pelranix.things.interworking.ipe.common.operations.Request;
import com.pelranix.things.interworking.ipe.common.operations.Response;
import com.pelranix.things.interworking.ipe.common.properties.IpeProperties;
import com.pelranix.things.interworking.ipe.common.properties.ServiceMode;
import com.pelranix.things.onem2m_client.osgi.OsgiResourceFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;

import org.eclipse.om2m.commons.constants.ResponseStatusCode;
import org.eclipse.om2m.commons.resource.RequestPrimitive;
import org.eclipse.om2m.commons.resource.ResponsePrimitive;
import org.eclipse.om2m.core.service.CseService;
import org.eclipse.om2m.interworking.service.InterworkingService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IpeActivator<C extends IpeConfiguration> implements BundleActivator {

    /**
     * Assigned in start() by initIpeService() and shared by the trackers, the interworking service
     * and stop().
     */
    protected IpeService<C> ipeService;

    private ServiceRegistration<InterworkingService> interworkingServiceRegistration;


    /**
     * Subclasses must override this; the default throws, which start() logs and rethrows, so the
     * bundle fails to start.
     */
    protected IpeService<C> initIpeService() {
        throw new UnsupportedOperationException("Must be overriden to start bundle");

    }

    /**
     * Builds the property sources from the package classpath "application" file, then
     * "application-<name>" on the classpath, in the install area and in the configuration area.
     * The two framework areas are URIs converted to file system paths. A malformed URI gives
     * properties with no sources instead of failing the start.
     */
    private IpeProperties initProperties() {
        try {
            String installPath = Paths.get(new URI(System.getProperty("osgi.install.area"))).toString();
            String configurationPath = Paths.get(new URI(System.getProperty("osgi.configuration.area"))).toString();

            // Turns the package name into a classpath folder, for example "a.b.c" into "a/b/c".
            String packagePath = getClass().getPackage().getName().replaceAll("\\.", "/");

            return new IpeProperties(ServiceMode.OSGI,
                    IpeProperties.classpathSource(packagePath, "application"),
                    IpeProperties.classpathSource("application-" + ipeService.getName()),
                    IpeProperties.fileSource(installPath, "application-" + ipeService.getName()),
                    IpeProperties.fileSource(configurationPath, "application-" + ipeService.getName()));

        } catch (URISyntaxException e) {
            return new IpeProperties(ServiceMode.OSGI);
        }
    }

    @Override
    public void start(BundleContext context) throws Exception {
        this.context = context;

        try {
            // Order matters: initProperties() calls ipeService.getName(), so the service must
            // exist first, and configuration is built after properties are set.
            this.ipeService = initIpeService();
            this.ipeService.setProperties(initProperties());
            this.ipeService.setConfiguration(this.ipeService.initConfiguration());

            // The IPE is initialised only when a CseService appears, because its resource factory
            // wraps that service; each added CseService repeats initIpe and startIpe.
            ServiceTracker<Object, Object> cseServiceTracker = new ServiceTracker<Object, Object>(context, CseService.class.getName(), null) {
                @Override
                public Object addingService(ServiceReference<Object> reference) {
                    // Inside the anonymous tracker, this.context is the tracker's own bundle
                    // context, not the activator field.
                    CseService cseService = (CseService) this.context.getService(reference);
                    try {
                        ipeService.initIpe(ipeService.getConfiguration(), new OsgiResourceFactory(ipeService.getProperties().getRemoteNode(), cseService));
                        ipeService.startIpe();
                    } catch (Exception e) {
                        // The failure is only logged, and the CSE service is still returned, so
                        // the tracker keeps tracking it.
                        LOGGER.error("Cannot start IPE", e);
                    }
                    return cseService;
                }

                @Override
                public void removedService(ServiceReference<Object> reference, Object service) {
                    // Only releases the service; the IPE is not stopped here.
                    super.removedService(reference, service);

                }
            };
            cseServiceTracker.open();

            InterworkingService interworkingService = new InterworkingService() {
                @Override
                public ResponsePrimitive doExecute(RequestPrimitive requestPrimitive) {
                    return executePrimitiveRequest(requestPrimitive);
                }

                @Override
                public String getAPOCPath() {
                    return ipeService.getPointOfAccess();
                }
            };

            // The registration is kept so that stop() can withdraw it.
            interworkingServiceRegistration = context.registerService(InterworkingService.class, interworkingService, null);

            // Read once so that registerServlet and unregister use the same alias.
            final String servletContext = ipeService.getProperties().getServerHttpPath();

            ServiceTracker<Object, Object> httpServiceTracker = new ServiceTracker<Object, Object>(context, HttpService.class.getName(), null) {
                @Override
                public Object addingService(ServiceReference<Object> reference) {
                    try {
                        HttpService httpService = (HttpService) this.context.getService(reference);
                        LOGGER.debug("Register " + servletContext + " http context");
                        // initHttpServlet() also creates the router, so primitive requests cannot
                        // be routed before an HttpService has been seen.
                        httpService.registerServlet(servletContext, ipeService.initHttpServlet(), null, null);
                        return httpService;
                    } catch (Exception e) {
                        // Wrapped so the tracker's addingService, which cannot throw checked
                        // exceptions, reports the registration failure.
                        throw new IllegalArgumentException("Cannot register servlet", e);
                    }
                }

                @Override
                public void removedService(ServiceReference<Object> reference, Object service) {
                    LOGGER.debug("HttpService removed");
                    ((HttpService) service).unregister(servletContext);
                    super.removedService(reference, service);
                }
            };
            httpServiceTracker.open();
        } catch (Throwable e) {
            LOGGER.error("Cannot start bundle " + getClass().getName(), e);
            // Rethrown so the framework sees the start as failed.
            throw e;
        }
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Unregisters first so no new primitives arrive, then stops the keep-alive and device
        // scheduling before the stop hook runs.
        interworkingServiceRegistration.unregister();
        ipeService.destroyIpe();
        ipeService.stopIpe();
    }

    /**
     * Wraps the primitive as a Request and answers into a ResponsePrimitive built from it. Any
     * routing exception, including a router not yet created, is logged and turns the answer into
     * BAD_REQUEST.
     */
    protected ResponsePrimitive executePrimitiveRequest(RequestPrimitive requestPrimitive) {

        LOGGER.debug("executePrimitiveRequest {}", requestPrimitive);

        ResponsePrimitive responsePrimitive = new ResponsePrimitive(requestPrimitive);

        try {
            ipeService.getRouter().route(new Request(requestPrimitive), new Response(responsePrimitive));
        } catch (Exception e) {
            LOGGER.warn("Cannot execute primitive request", e);
            responsePrimitive.setResponseStatusCode(ResponseStatusCode.BAD_REQUEST);
        }

        return responsePrimitive;
    }

    /**
     * getClass() names the concrete subclass in log output.
     */
    public final Logger LOGGER = LoggerFactory.getLogger(getClass());

    /**
     * Set by start(); the trackers read their own context instead.
     */
    protected BundleContext context;

}
