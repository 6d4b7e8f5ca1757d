package com.pelranix.things.onem2m_client.resource;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelranix.things.onem2m_client.Resource;
import com.pelranix.things.onem2m_client.ResourceFactory;

/**
 * Stand-in for the oneM2M client (not served): the CSE base.
 */
public class CseBase extends Resource {

    public CseBase(ResourceFactory factory, String address, JsonNode attributes) {
        super(factory, address, attributes);
    }
}
