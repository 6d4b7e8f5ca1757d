/*
 * Builds one cfg4j provider from a list of property sources and reads typed IPE and server
 * settings from it, each with a fallback default. The constructor loads every source once as a
 * trial and keeps only those that load, then merges them so that a key in a later source overrides
 * the same key in an earlier one. classpathSource and fileSource turn path parts into sources,
 * adding the .properties suffix to the last part. The gateway id is read once at construction and
 * can then be replaced through its setter, while every other getter asks the provider on each
 * call.
 */
package com.pelranix.things.interworking.ipe.common.properties;

import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.cfg4j.provider.ConfigurationProvider;
import org.cfg4j.provider.ConfigurationProviderBuilder;
import org.cfg4j.source.ConfigurationSource;
import org.cfg4j.source.classpath.ClasspathConfigurationSource;
import org.cfg4j.source.compose.MergeConfigurationSource;
import org.cfg4j.source.context.environment.DefaultEnvironment;
import org.cfg4j.source.files.FilesConfigurationSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The IPE properties, merged from the given sources: an absent source is skipped, an unreadable
 * one too with a warning, and a later source wins over an earlier one. An absent key takes its
 * default.
 */
public class IpeProperties {

    private static final Logger LOGGER = LoggerFactory.getLogger(IpeProperties.class);

    private final ServiceMode mode;
    private final ConfigurationProvider provider;
    private String gatewayId;

    /**
     * The mode is only stored and handed back by getMode; it plays no part in how sources are
     * read.
     */
    public IpeProperties(ServiceMode mode, ConfigurationSource... sources) {
        this.mode = mode;
        List<ConfigurationSource> presentSources = new ArrayList<>();
        for (ConfigurationSource source : sources) {
            try {
                // A trial load with the default environment: only a source that gets through this
                // call is passed on to the merge.
                source.getConfiguration(new DefaultEnvironment());
                presentSources.add(source);
            } catch (RuntimeException e) {
                // A RuntimeException with no cause, or one caused by FileNotFoundException, is
                // treated as an absent source and logged at debug level; any other cause is logged
                // as a warning together with the exception. Either way the source is dropped and
                // the loop moves on to the next one.
                if (e.getCause() == null || e.getCause() instanceof FileNotFoundException) {
                    LOGGER.debug("Skip absent properties source {}", source);
                } else {
                    LOGGER.warn("Skip unreadable properties source {}", source, e);
                }
            }
        }
        // The surviving sources keep the order they were given in, and that order decides which
        // value wins in the merge.
        this.provider = new ConfigurationProviderBuilder()
                .withConfigurationSource(new MergeConfigurationSource(presentSources.toArray(new ConfigurationSource[0])))
                .build();
        // Read only here: getGatewayId returns this field and not the provider, so only
        // setGatewayId changes it later.
        this.gatewayId = getProperty("ipe.gateway_id", (String) null);
    }

    /**
     * The classpath properties file parts[0]/.../parts[n].properties
     */
    public static ConfigurationSource classpathSource(String... parts) {
        // For example, classpathSource("config", "application") names
        // config/application.properties, looked up on the classpath.
        Path path = path(parts);
        return new ClasspathConfigurationSource(() -> Collections.singletonList(path));
    }

    /**
     * The properties file parts[0]/.../parts[n].properties
     */
    public static ConfigurationSource fileSource(String... parts) {
        Path path = path(parts);
        return new FilesConfigurationSource(() -> Collections.singletonList(path));
    }

    /**
     * Works on a clone so that adding the suffix to the last part leaves the caller's array
     * unchanged. With a single part, copyOfRange gives an empty array and the path is just that
     * name plus .properties. At least one part is needed, because the last-part index is read.
     */
    private static Path path(String... parts) {
        String[] names = parts.clone();
        names[names.length - 1] += ".properties";
        return Paths.get(names[0], Arrays.copyOfRange(names, 1, names.length));
    }

    /**
     * An absent key shows up as NoSuchElementException from the provider and yields the default;
     * any other exception reaches the caller.
     */
    public <T> T getProperty(String key, Class<T> type, T defaultValue) {
        try {
            return provider.getProperty(key, type);
        } catch (NoSuchElementException e) {
            return defaultValue;
        }
    }

    public String getProperty(String key, String defaultValue) {
        return getProperty(key, String.class, defaultValue);
    }

    public ServiceMode getMode() {
        return mode;
    }

    public String getName() {
        return getProperty("ipe.name", (String) null);
    }

    public String getRemoteNode() {
        return getProperty("ipe.remote_node", "http://localhost:8282/in-name");
    }

    public UUID getToken() {
        String token = getProperty("ipe.token", (String) null);
        // An absent key gives null, but a value that is not in UUID form makes UUID.fromString
        // throw IllegalArgumentException.
        return token == null ? null : UUID.fromString(token);
    }

    public int getMaxQueueSize() {
        return getProperty("ipe.max_queue_size", Integer.class, 1000);
    }

    /**
     * In seconds
     */
    public long getKeepAlivePeriod() {
        // Defaults to 60 seconds.
        return getProperty("ipe.keep_alive_period", Long.class, 60L);
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public int getServerHttpPort() {
        return getProperty("server.http.port", Integer.class, 8080);
    }

    public int getServerHttpsPort() {
        return getProperty("server.https.port", Integer.class, 8443);
    }

    public String getServerHttpPath() {
        return getProperty("server.http.path", "/ipe");
    }

    public String getResourceAppName() {
        return getProperty("resource.app_name", (String) null);
    }

    public String getResourceAppId() {
        return getProperty("resource.app_id", (String) null);
    }

    public String getResourcePointOfAccess() {
        return getProperty("resource.point_of_access", (String) null);
    }
}
