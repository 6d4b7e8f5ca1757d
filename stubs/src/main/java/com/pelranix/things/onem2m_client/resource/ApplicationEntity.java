package com.pelranix.things.onem2m_client.resource;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelranix.things.onem2m_client.Resource;
import com.pelranix.things.onem2m_client.ResourceFactory;

/**
 * Stand-in for the oneM2M client (not served): an application entity.
 */
public class ApplicationEntity extends Resource {

    public ApplicationEntity(ResourceFactory factory, String address, JsonNode attributes) {
        super(factory, address, attributes);
    }

    /**
     * The first point of access, or null.
     */
    public String getPointOfAccess() {
        JsonNode poa = attributes.path("poa").path(0);
        return poa.isMissingNode() ? null : poa.asText();
    }
}
