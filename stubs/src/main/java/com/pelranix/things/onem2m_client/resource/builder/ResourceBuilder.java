package com.pelranix.things.onem2m_client.resource.builder;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelranix.things.onem2m_client.Resource;
import com.pelranix.things.onem2m_client.ResourceFactory;

/**
 * Stand-in for the oneM2M client (not served): gathers the attributes of a child resource, which
 * create sends to the CSE.
 */
public abstract class ResourceBuilder<B extends ResourceBuilder<B>> {

    protected final Resource parent;
    protected final ObjectNode attributes = ResourceFactory.JSON_MAPPER.createObjectNode();

    protected ResourceBuilder(Resource parent) {
        this.parent = parent;
    }

    @SuppressWarnings("unchecked")
    public B addLabels(String... labels) {
        for (String label : labels) {
            attributes.withArray("lbl").add(label);
        }
        return (B) this;
    }

    protected Resource create(int type, String name) {
        if (name != null) {
            attributes.put("rn", name);
        }
        return parent.createChild(type, attributes);
    }
}
