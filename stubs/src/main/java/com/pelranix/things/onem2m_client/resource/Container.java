package com.pelranix.things.onem2m_client.resource;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelranix.things.onem2m_client.Resource;
import com.pelranix.things.onem2m_client.ResourceFactory;
import com.pelranix.things.onem2m_client.resource.builder.ContentInstanceBuilder;

/**
 * Stand-in for the oneM2M client (not served): a container.
 */
public class Container extends Resource {

    public Container(ResourceFactory factory, String address, JsonNode attributes) {
        super(factory, address, attributes);
    }

    /**
     * The latest content instance ("la"), or null when the container holds none.
     */
    public ContentInstance getLatestInstance() {
        return (ContentInstance) child("la").orElse(null);
    }

    public ContentInstanceBuilder buildContentInstance() {
        return buildChild(ContentInstanceBuilder.class);
    }
}
