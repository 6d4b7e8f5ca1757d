/*
 * Base class for an IPE: finds or creates the AE under the CSE root and keeps it alive. It stores
 * and applies a typed configuration and routes HTTP or primitive requests through a Router to
 * declared operations. Callers must set properties and an initial configuration, then call
 * initIpe, which needs a resource factory, then startIpe. initHttpServlet builds the router and
 * servlet once and may run before initIpe; the servlet answers 503 until the AE exists. destroyIpe
 * stops the background keep-alive and device-data tasks.
 */
package com.pelranix.things.interworking.ipe.common;

import com.pelranix.things.interworking.device_mgmt.DeviceDataRetrieverScheduler;
import com.pelranix.things.interworking.device_mgmt.resource.DeviceResourceMapper;
import com.pelranix.things.interworking.device_mgmt.source.DeviceDataSource;
import com.pelranix.things.interworking.device_mgmt.source.DeviceDataSources;
import com.pelranix.things.interworking.ipe.common.configuration.IpeConfiguration;
import com.pelranix.things.interworking.ipe.common.configuration.IpeConfigurationResource;
import com.pelranix.things.interworking.ipe.common.operations.Message;
import com.pelranix.things.interworking.ipe.common.operations.Operation;
import com.pelranix.things.interworking.ipe.common.operations.Request;
import com.pelranix.things.interworking.ipe.common.operations.Response;
import com.pelranix.things.interworking.ipe.common.operations.Router;
import com.pelranix.things.interworking.ipe.common.properties.IpeProperties;
import com.pelranix.things.interworking.ipe.common.properties.ServiceMode;
import com.pelranix.things.interworking.ipe.common.utils.StringUtils;
import com.pelranix.things.interworking.mapper.QueuedResourceMapper;
import com.pelranix.things.interworking.mapper.ResourceMapper;
import com.pelranix.things.interworking.mapper.ThingResourcesConstants;
import com.pelranix.things.interworking.mapper.content.ContentConverter;
import com.pelranix.things.interworking.mapper.content.ContentConverters;
import com.pelranix.things.onem2m_client.Resource;
import com.pelranix.things.onem2m_client.ResourceFactory;
import com.pelranix.things.onem2m_client.resource.ApplicationEntity;
import com.pelranix.things.onem2m_client.resource.CseBase;
import com.pelranix.things.onem2m_client.resource.builder.ApplicationEntityBuilder;

import embedded_libs.com.google.common.base.Strings;

import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IpeService<C extends IpeConfiguration> {

    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());

    // Ressources
    protected CseBase cseRoot;

    /**
     * Volatile because it is written by the initialising thread and read by servlet threads and
     * the keep-alive task.
     */
    protected volatile ApplicationEntity applicationEntityRoot;

    protected ResourceMapper resourceMapper;

    protected ContentConverter contentConverter;

    protected IpeConfigurationResource<C> configResource;

    /**
     * One thread for AE keep-alive; after destroyIpe shuts it down it rejects new tasks, so the
     * same instance cannot be initialised again.
     */
    protected final ScheduledExecutorService keepAliveExecutor = Executors.newSingleThreadScheduledExecutor();

    // Operations
    protected Router router;

    // Properties
    protected IpeProperties properties;

    // Configuration
    private C configuration;

    // HttpServlet
    private HttpServlet httpServlet;

    /**
     * Stays null unless device management is enabled and starts without error.
     */
    private DeviceDataRetrieverScheduler deviceDataScheduler;

    /**
     * Get IPE name
     */
    protected abstract String getName();

    /**
     * Needs getConfiguration() to be non-null on entry, because its class selects the type to read
     * back. A configuration stored in the AE wins over the given default. Either way it is applied
     * and written back.
     */
    protected final void initIpe(C configuration, ResourceFactory resourceFactory) {

        if (StringUtils.isEmpty(getName())) {
            throw new IllegalArgumentException("Name must be not empty");
        }

        LOGGER.info("Init IPE {}", getClass().getName());
        LOGGER.debug("Loaded properties: name={}, resource.app_name={}", getName(), getProperties().getResourceAppName());

        this.cseRoot = resourceFactory.retrieveRoot();

        String applicationEntityName = getApplicationEntityName();

        // Reuses an existing AE with this name, so restarts do not create duplicates.
        Optional<Resource> ae = cseRoot.child(applicationEntityName);

        if (ae.isPresent()) {
            applicationEntityRoot = (ApplicationEntity) ae.get();
        } else {
            applicationEntityRoot = cseRoot.buildChild(ApplicationEntityBuilder.class)
                    .addLabels(ThingResourcesConstants.APPLICATION_ENTITY_RESOURCE_LABEL)
                    .addPointOfAccess(getPointOfAccess())
                    .setAppId(getProperties().getResourceAppId())
                    .setAppName(getProperties().getResourceAppName())
                    .create(applicationEntityName);
        }


        // Built after the AE exists, since both the mapper and the configuration resource are
        // attached to it.
        resourceMapper = new QueuedResourceMapper(applicationEntityRoot, contentConverter, getProperties().getToken(), getProperties().getMaxQueueSize());

        configResource =
                new IpeConfigurationResource<>(applicationEntityRoot, contentConverter, getProperties().getToken());

        C readConfig = configResource.read(getConfiguration().getClass());
        if (readConfig != null) {
            LOGGER.info("Restore previous configuration (read from resource)");
            setConfiguration(readConfig);
        } else {
            LOGGER.info("Set default configuration (read from file)");
            setConfiguration(configuration);
        }

        configuration.setGatewayId(getGatewayId());

        // Applying also persists the configuration into the AE through configResource.
        setAndApplyConfiguration(getConfiguration()); // Apply current configuration

        runDeviceManagement();

        runKeepAlive();
    }

    private void runKeepAlive() {
        // The first touch comes after 1 second, then every keep-alive period in seconds.
        // Exceptions are caught because a periodic task that throws is never run again.
        keepAliveExecutor.scheduleAtFixedRate(() -> {
            LOGGER.trace("Touch AE resource {}", applicationEntityRoot);
            try {
                applicationEntityRoot.touch();
            } catch (Exception e) {
                LOGGER.warn("Cannot touch AE resource", e);
            }
        }, 1, getProperties().getKeepAlivePeriod(), TimeUnit.SECONDS);
    }

    public void startIpe() {
        LOGGER.info("Start IPE {} (class {})", getName(), getClass().getName());
    }

    /**
     * Stops the keep-alive immediately and the device scheduler if one was started.
     */
    protected final void destroyIpe() {
        keepAliveExecutor.shutdownNow();
        if (deviceDataScheduler != null) deviceDataScheduler.stop();
    }

    public void stopIpe() {
        LOGGER.info("Stop IPE {}", getName());
    }


    public ContentConverter getContentConverter() {
        return contentConverter;
    }

    public ApplicationEntity getApplicationEntityRoot() {
        return applicationEntityRoot;
    }

    /**
     * Retrieve Resource Mapper
     *
     * @return ResourceMapper
     */
    public ResourceMapper getResourceMapper() {
        return resourceMapper;
    }

    /**
     * Retrieve Application Entity name
     *
     * @return Application Entity name
     */
    protected final String getApplicationEntityName() {
        // Falls back to getName() when the property is null or empty, for example an unset
        // app_name with name "demo" gives "demo".
        String applicationName = getProperties().getResourceAppName();
        if (applicationName == null || applicationName.isEmpty()) {
            applicationName = getName();
        }
        return applicationName;
    }

    protected final String getPointOfAccess() {
        String pointOfAccess = getProperties().getResourcePointOfAccess();
        if (Strings.isNullOrEmpty(pointOfAccess)) {
            if (ServiceMode.STANDALONE.equals(getProperties().getMode())) {
                pointOfAccess = "http://localhost:" + getProperties().getServerHttpPort() + getProperties().getServerHttpPath();
            }
            if (Strings.isNullOrEmpty(pointOfAccess)) {
                pointOfAccess = getName();
            }
        }

        return pointOfAccess;
    }

    /**
     * Retrieve IPE properties
     *
     * @return IPE properties
     */
    public IpeProperties getProperties() {
        return properties;
    }

    public void setProperties(IpeProperties properties) {
        this.properties = properties;
    }

    // Gateway id
    public String getGatewayId() {
        return properties.getGatewayId();
    }

    public void setGatewayId(String gatewayId) {
        properties.setGatewayId(gatewayId);
    }

    // Configuration
    public final C getConfiguration() {
        return configuration;
    }

    protected final void setConfiguration(C config) {
        this.configuration = config;
    }

    protected abstract C initConfiguration();

    /**
     * Set and apply configuration
     */
    public final void setAndApplyConfiguration(C configuration) {
        LOGGER.debug("Applying configuration...");

        // Incoming configurations may lack the gateway id, so it is copied from the properties
        // each time.
        configuration.setGatewayId(getGatewayId()); // Restore gateway id

        try {
            // The configuration is stored and written only if applying succeeds; a failed apply
            // keeps the previous one. Before initIpe, configResource is null, so the write fails
            // and is only logged.
            applyConfiguration(configuration);
            setConfiguration(configuration);

            configResource.write(configuration); // Save in resource
        } catch (Exception e) {
            LOGGER.warn("Cannot apply new configuration", e);
        }
    }

    /**
     * Called when a new configuration is set
     *
     * @param configuration new configuration
     */
    protected abstract void applyConfiguration(C configuration);

    /**
     * Check configuration and return message
     */
    public Message checkConfiguration() {
        // The default reports failure; services override it to report a real check.
        return new Message(false, "Cannot check configuration");
    }

    // HTTP Servlet
    protected final HttpServlet initHttpServlet() {
        // Built once and cached, and it also creates the router that getRouter() exposes.
        if (httpServlet == null) {

            router = new Router<>(this);

            Operation[] operations = declareOperations();

            if (operations != null) {
                Arrays.stream(operations).forEach(operation -> router.registerOperation(operation));
            }

            // Catch-all operation that matches every request and delegates to routeOperation,
            // after the declared operations are registered.
            router.registerOperation(new Operation() {
                @Override
                public boolean match(Request request) {
                    return true;
                }

                @Override
                public void execute(Request request, Response response) throws IOException {
                    try {
                        // Errors are logged and passed on, so the router answers them with 400.
                        routeOperation(request, response);
                    } catch (Exception e) {
                        LOGGER.warn("Cannot execute request", e);
                        throw new IOException(e.getMessage(), e);
                    }
                }
            });

            httpServlet = new HttpServlet() {
                @Override
                protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                    // Needs initIpe to have set the AE, because the AE id goes into every request;
                    // until then the IPE is unavailable.
                    ApplicationEntity applicationEntity = applicationEntityRoot;
                    if (applicationEntity == null) {
                        resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                        return;
                    }
                    router.route(new Request(req, applicationEntity.getId()), new Response(resp));
                }
            };

        }
        return httpServlet;
    }

    /**
     * Get operation router
     *
     * @return operation router
     */
    protected Router getRouter() {
        return router;
    }

    /**
     * Declare a set of operation
     */
    protected Operation[] declareOperations() {
        return null;
    }

    /**
     * Route operation by default (Handle when the service declares no operation)
     *
     * @param request  request
     * @param response response
     */
    @Deprecated
    protected void routeOperation(Request request, Response response) throws Exception {
        // Do nothing
    }


    /**
     * Runs only when "ipe.device.enabled" is true. Class.forName checks that the device-management
     * classes are on the classpath; a missing class or any other failure is logged and the IPE
     * continues without it. The default period is 5 minutes, expressed as 300000 milliseconds.
     */
    private void runDeviceManagement() {
        if (properties.getProperty("ipe.device.enabled", Boolean.class, false)) {
            try {
                Class.forName("com.pelranix.things.interworking.device_mgmt.DeviceDataRetrieverScheduler");

                Long period = properties.getProperty("ipe.device.period", Long.class, TimeUnit.MINUTES.toMillis(5));

                DeviceResourceMapper rm = new DeviceResourceMapper(getDeviceLinkedResource(), ContentConverters.JSON_CONTENT_CONVERTER);
                deviceDataScheduler = new DeviceDataRetrieverScheduler(getDeviceDataSource(), rm, period);
                deviceDataScheduler.start();
            } catch (Exception e) {
                LOGGER.warn("Cannot start device data manager", e);
            }
        }
    }

    private Resource getDeviceLinkedResource() {
        // "cse" in any case attaches device data to the CSE root; any other value, including the
        // default "ae", uses the AE.
        if ("cse".equalsIgnoreCase(properties.getProperty("ipe.device.link", "ae"))) {
            return cseRoot;
        }
        return applicationEntityRoot;
    }

    private DeviceDataSource getDeviceDataSource() throws IllegalAccessException, InstantiationException {
        // Looks up the data source by name, using "default" when the property is unset.
        String source = properties.getProperty("ipe.device.source", "default");
        return DeviceDataSources.getDataSource(source);
    }
}
