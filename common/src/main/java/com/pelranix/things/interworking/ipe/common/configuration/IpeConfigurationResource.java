/*
 * Stores an IPE configuration as JSON in a oneM2M container under the given application entity,
 * and reads it back. write finds or creates the configuration container, limited to one instance,
 * and adds a content instance holding the serialized configuration. It then publishes an
 * operations sub-container that describes the four configuration operations together with the
 * token. read parses the latest instance of that same container into the requested class.
 */
package com.pelranix.things.interworking.ipe.common.configuration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.pelranix.things.interworking.data.OperationData;
import com.pelranix.things.interworking.ipe.common.operations.CheckConfigurationOperation;
import com.pelranix.things.interworking.ipe.common.operations.CheckStatusOperation;
import com.pelranix.things.interworking.ipe.common.operations.ConfigureOperation;
import com.pelranix.things.interworking.ipe.common.operations.ResetDataOperation;
import com.pelranix.things.interworking.mapper.ThingResourcesConstants;
import com.pelranix.things.interworking.mapper.content.ContentConverter;
import com.pelranix.things.interworking.mapper.content.ContentConverters;
import com.pelranix.things.interworking.mapper.content.OperationContent;
import com.pelranix.things.onem2m_client.resource.ApplicationEntity;
import com.pelranix.things.onem2m_client.resource.Container;

import embedded_libs.com.google.common.base.MoreObjects;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpeConfigurationResource<C> {
    
    protected ApplicationEntity applicationEntityRoot;
    protected ContentConverter contentConverter;

    private UUID token;
    /**
     * Shared lenient mapper, also used by IpeConfiguration.initFromFile: it accepts comments in
     * the JSON, ignores unknown properties, and serializes beans that have no properties instead
     * of failing.
     */
    public static final ObjectMapper JSON_MAPPER = new ObjectMapper();
    static {
        JSON_MAPPER.enable(JsonParser.Feature.ALLOW_COMMENTS);
        JSON_MAPPER.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        JSON_MAPPER.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());

    public IpeConfigurationResource(ApplicationEntity applicationEntityRoot, ContentConverter contentConverter, UUID token) {
        this.applicationEntityRoot = applicationEntityRoot;
        this.contentConverter = contentConverter;
        this.token = token;
    }

    /**
     * Returns null when the configuration container is absent or when its latest content cannot be
     * cast or parsed; the failure is only logged.
     */
    public final C read(Class configurationClass) {
        return applicationEntityRoot
                .child(ThingResourcesConstants.CONFIGURATION_RESOURCE_NAME)
                .map(resource -> {
                    C config = null;
                    try {
                        Container configContainer = (Container) resource;
                        String content = configContainer.getLatestInstance().getContent();
                        config = (C) JSON_MAPPER.readValue(content, configurationClass);
                        LOGGER.debug("Configuration read from {}", configContainer);
                    } catch (Exception e) {
                        LOGGER.warn("Cannot read configuration resource content", e);
                    }
                    return config;
                }).orElse(null);
    }

    /**
     * The container is looked up first and created only if missing, so repeated writes reuse one
     * container, and its one-instance limit keeps only the newest configuration. Failures are
     * logged, never thrown, so callers cannot tell whether the write took place.
     */
    public final void write(C configuration) {
        try {
            Container configContainer = (Container) applicationEntityRoot
                    .child(ThingResourcesConstants.CONFIGURATION_RESOURCE_NAME)
                    .orElseGet(() -> (Container) applicationEntityRoot.buildContainer()
                                            .setMaxNumberOfIntance(1L)
                                            .addLabels(ThingResourcesConstants.CONFIGURATION_RESOURCE_LABEL)
                                            .create(ThingResourcesConstants.CONFIGURATION_RESOURCE_NAME));

            configContainer.buildContentInstance()
                    .setContentInfo("application/json")
                    .setContent(JSON_MAPPER.writeValueAsString(configuration))
                    .create();
            LOGGER.debug("Configuration written in {}", configContainer);
            
            // Runs only after the content instance has been created, so the operations resource is
            // published only for a stored configuration.
            createConfigurationOperationsResource(configContainer);
            
        } catch (Exception e) {
            LOGGER.warn("Cannot write configuration resource", e);
        }
    }

    /**
     * Builds a map from each operation name to an OperationContent bound to the root entity and
     * the token. It writes the map as a single content instance in the operations sub-container,
     * which is created on first use with a one-instance limit.
     */
    private void createConfigurationOperationsResource(Container configContainer) {
        Container configOperationContainer = (Container) configContainer
                .child(ThingResourcesConstants.OPERATIONS_RESOURCE_NAME)
                .orElseGet(() -> (Container) configContainer.buildContainer()
                        .setMaxNumberOfIntance(1L)
                        .addLabels("operations")
                        .create(ThingResourcesConstants.OPERATIONS_RESOURCE_NAME));

        Map<String, Object> configContent = new HashMap<>();
        addOperation(configContent, ConfigureOperation.NAME);
        addOperation(configContent, CheckConfigurationOperation.NAME);
        addOperation(configContent, CheckStatusOperation.NAME);
        addOperation(configContent, ResetDataOperation.NAME);

        // When no converter was given, the oBIX converter is used and kept in the field for later
        // writes.
        if (contentConverter == null) {
            contentConverter = ContentConverters.OBIX_CONTENT_CONVERTER;
        }

        configOperationContainer.buildContentInstance()
                .setContentInfo(contentConverter.getMediaType())
                .setContent(contentConverter.serialize(configContent))
                .create();
    }

    /**
     * Entries are keyed by name, so adding the same name twice keeps only the last entry.
     */
    private void addOperation(Map<String, Object> configContent, String name) {
        OperationData od = new OperationData(name);
        configContent.put(name, new OperationContent(applicationEntityRoot, od, token));
    }
    
    public String toString() {
        return MoreObjects.toStringHelper(this).add("AE", applicationEntityRoot).toString();
    }
}
