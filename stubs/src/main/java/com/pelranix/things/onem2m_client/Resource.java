package com.pelranix.things.onem2m_client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelranix.things.onem2m_client.resource.builder.ContainerBuilder;
import com.pelranix.things.onem2m_client.resource.builder.ResourceBuilder;

import java.util.Optional;

/**
 * Stand-in for the oneM2M client (not served): a resource at its hierarchical address, with the
 * attributes the CSE answered.
 */
public class Resource {

    // oneM2M resource types
    public static final int APPLICATION_ENTITY = 2;
    public static final int CONTAINER = 3;
    public static final int CONTENT_INSTANCE = 4;
    public static final int CSE_BASE = 5;

    private static final String[] SHORT_NAMES = {null, null, "m2m:ae", "m2m:cnt", "m2m:cin", "m2m:cb"};

    protected final ResourceFactory factory;
    protected final String address;
    protected final JsonNode attributes;

    public Resource(ResourceFactory factory, String address, JsonNode attributes) {
        this.factory = factory;
        this.address = address;
        this.attributes = attributes;
    }

    public static String shortName(int type) {
        return type > 0 && type < SHORT_NAMES.length ? SHORT_NAMES[type] : null;
    }

    public String getId() {
        return attributes.path("ri").asText();
    }

    /**
     * The child of that name, empty when the CSE has none.
     */
    public Optional<Resource> child(String name) {
        return factory.retrieve(address + "/" + name);
    }

    public <B extends ResourceBuilder<?>> B buildChild(Class<B> builderClass) {
        try {
            return builderClass.getConstructor(Resource.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot build " + builderClass, e);
        }
    }

    /**
     * Creates a child of the given type with these attributes, as the builders do.
     */
    public Resource createChild(int type, ObjectNode childAttributes) {
        return factory.create(address, type, childAttributes);
    }

    public ContainerBuilder buildContainer() {
        return buildChild(ContainerBuilder.class);
    }

    /**
     * An empty update: the CSE moves the resource's last modified time.
     */
    public void touch() {
        factory.update(address, attributes.path("ty").asInt());
    }

    public void delete() {
        factory.delete(address);
    }

    @Override
    public String toString() {
        return address;
    }
}
